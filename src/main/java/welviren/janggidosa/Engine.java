package welviren.janggidosa;

import android.os.Handler;
import android.os.Message;

class Engine extends Thread {

	Handler handler;

	static {
		// The library must be loaded before GetIDs, which is itself native.
		System.loadLibrary("Engine");
		GetIDs();
	}

	Engine(Handler handler) {
		super();
		this.handler = handler;
	}

	// Called from the native engine to pass its output to the handler
	public void receiveMessage(String msg) {
		Message message = Message.obtain(handler, 0, msg);
		handler.sendMessage(message);
	}

	native static void GetIDs();

	native void Main(Object signal);

	@Override
	public void run() {
		// Runs the native engine on this thread and hands it the shared Dosa.engineLock object.
		Main(Dosa.engineLock);
	}
}
