/*
 * Stand-in for the app's native Janggi engine (libEngine.so), which can't be had here.
 * No search, no opening books: it only lets the app's own code run. It keeps the position
 * (pojin, setboard, move texts, moveto), answers "png N" with "png2 N", and when it plays a
 * side it answers "move xxxx" with the first legal move it finds, after a short pause that
 * movenow cuts short, or the result line when that side is mated. Every other command is
 * taken silently. One engine per lock object that Dosa passes with its commands.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libEngine.so stubs/engine/engine.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <time.h>

#define HMAX 2048
#define NMAX 512

typedef struct {
	jobject lock;                       /* global ref to the lock object the commands come with */
	pthread_mutex_t mu;
	pthread_cond_t cv;
	char *q;                            /* queued command text */
	size_t qlen, qcap;
	signed char start[90], bd[90];      /* square = rank*9+file; +type cho, -type han, 0 empty */
	int startStm, stm;                  /* side to move: 1 cho, 0 han */
	int hist[HMAX], len, cur;           /* moves as from<<7|to; the position is after hist[0..cur) */
	int play, analyzing;                /* side played (-1 none), analysis flag */
	int pending;                        /* move waiting to be sent, or -1 */
	struct timespec due;
} Eng;

static jmethodID receiveMessage;
static Eng **engs;
static int neng;
static pthread_mutex_t tableMu = PTHREAD_MUTEX_INITIALIZER;

static const int DIRS[8][2] = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

static int on(int r, int f) { return r >= 0 && r < 10 && f >= 0 && f < 9; }

/* 1 = cho palace (ranks 0-2), 2 = han palace (ranks 7-9), 0 = outside */
static int pal(int r, int f) { return f >= 3 && f <= 5 ? (r <= 2 ? 1 : r >= 7 ? 2 : 0) : 0; }

/* A diagonal step lies on a palace line: both ends in one palace and one of them its centre. */
static int dline(int r, int f, int r2, int f2)
{
	int p = pal(r, f);
	return p && p == pal(r2, f2) && ((f == 4 && (r == 1 || r == 8)) || (f2 == 4 && (r2 == 1 || r2 == 8)));
}

static int side(signed char p) { return p > 0; }

/* Pseudo-legal moves of side s. */
static int gen(const signed char *b, int s, int *out)
{
	int n = 0;
	for (int sq = 0; sq < 90; sq++) {
		if (!b[sq] || side(b[sq]) != s)
			continue;
		int t = abs(b[sq]), r = sq / 9, f = sq % 9, fw = s ? 1 : -1;
#define ADD(q) do { int q_ = (q); if ((!b[q_] || side(b[q_]) != s) && n < NMAX) out[n++] = sq << 7 | q_; } while (0)
		for (int d = 0; d < 8; d++) {
			int dr = DIRS[d][0], df = DIRS[d][1], diag = d >= 4, r2 = r + dr, f2 = f + df;
			if (t == 7 || t == 3) {             /* jang, sa: one step inside the own palace */
				if (on(r2, f2) && pal(r2, f2) == (s ? 1 : 2) && (!diag || dline(r, f, r2, f2)))
					ADD(r2 * 9 + f2);
			} else if (t == 1) {                /* jol: forward, sideways, forward-diagonal in the enemy palace */
				if (on(r2, f2) && (diag ? dr == fw && pal(r, f) == (s ? 2 : 1) && dline(r, f, r2, f2) : dr != -fw))
					ADD(r2 * 9 + f2);
			} else if (t == 6 || t == 5) {      /* cha slides; po jumps one non-po screen */
				int rr = r, ff = f, screen = 0;
				for (;;) {
					r2 = rr + dr, f2 = ff + df;
					if (!on(r2, f2) || (diag && !dline(rr, ff, r2, f2)))
						break;
					rr = r2, ff = f2;
					int q = rr * 9 + ff;
					if (t == 6 || screen) {
						if (!b[q] || (t == 6 || abs(b[q]) != 5))
							ADD(q);
						if (b[q])
							break;
					} else if (b[q]) {
						if (abs(b[q]) == 5)
							break;
						screen = 1;
					}
				}
			} else if (!diag && on(r2, f2) && !b[r2 * 9 + f2]) {  /* ma, sang: orthogonal step, then diagonal(s) outward */
				for (int e = -1; e <= 1; e += 2) {
					int ddr = dr ? dr : e, ddf = df ? df : e, r3 = r2 + ddr, f3 = f2 + ddf;
					if (!on(r3, f3))
						continue;
					if (t == 4)
						ADD(r3 * 9 + f3);
					else if (!b[r3 * 9 + f3] && on(r3 + ddr, f3 + ddf))
						ADD((r3 + ddr) * 9 + f3 + ddf);
				}
			}
		}
	}
	return n;
}

static int kingSq(const signed char *b, int s)
{
	for (int sq = 0; sq < 90; sq++)
		if (b[sq] == (s ? 7 : -7))
			return sq;
	return -1;
}

static int inCheck(const signed char *b, int s)
{
	int k = kingSq(b, s), mv[NMAX], n = gen(b, !s, mv);
	for (int i = 0; i < n && k >= 0; i++)
		if ((mv[i] & 127) == k)
			return 1;
	return 0;
}

/* Legal moves of side s: pseudo-legal ones that leave its king unattacked. */
static int legal(const signed char *b, int s, int *out)
{
	int mv[NMAX], n = gen(b, s, mv), m = 0;
	signed char c[90];
	for (int i = 0; i < n; i++) {
		memcpy(c, b, 90);
		c[mv[i] & 127] = c[mv[i] >> 7];
		c[mv[i] >> 7] = 0;
		if (!inCheck(c, s))
			out[m++] = mv[i];
	}
	return m;
}

static void apply(Eng *e, int m)
{
	int from = m >> 7, to = m & 127;
	if (from != to) {
		e->bd[to] = e->bd[from];
		e->bd[from] = 0;
	}
	e->stm ^= 1;
}

static void gotoMove(Eng *e, int n)
{
	memcpy(e->bd, e->start, 90);
	e->stm = e->startStm;
	e->cur = n < e->len ? n : e->len;
	for (int i = 0; i < e->cur; i++)
		apply(e, e->hist[i]);
}

/* A move made at cur: the stored next move just advances, another one replaces the rest. */
static void record(Eng *e, int m)
{
	if (e->cur >= HMAX)
		return;
	if (e->cur >= e->len || e->hist[e->cur] != m) {
		e->len = e->cur + 1;
		e->hist[e->cur] = m;
	}
	e->cur++;
	apply(e, m);
}

static void setPojin(Eng *e, const char *c, const char *h)
{
	static const signed char back[9] = {6, 0, 0, 3, 0, 3, 0, 0, 6};
	static const int choFiles[4] = {1, 2, 6, 7}, hanFiles[4] = {7, 6, 2, 1};  /* each from its own left */
	memset(e->start, 0, 90);
	for (int f = 0; f < 9; f++) {
		e->start[f] = back[f];
		e->start[81 + f] = -back[f];
		if (f % 2 == 0) {
			e->start[27 + f] = 1;
			e->start[54 + f] = -1;
		}
	}
	e->start[13] = 7, e->start[76] = -7;
	e->start[19] = e->start[25] = 5, e->start[64] = e->start[70] = -5;
	for (int i = 0; i < 4; i++) {
		e->start[choFiles[i]] = c[i] == 'm' ? 4 : 2;
		e->start[81 + hanFiles[i]] = h[i] == 'm' ? -4 : -2;
	}
	e->startStm = 1;
	e->len = 0;
	gotoMove(e, 0);
}

/* The text Dosa.buildPositionText writes: ranks 0..9 split by '/', digits for empty runs,
 * piece glyphs (Korean for cho, Chinese for han, or a glyph that names its side), then the
 * side-to-move label. */
static void setBoard(Eng *e, const char *t)
{
	static const char *glyph[] = {"졸", "상", "사", "마", "포", "차", "장", "卒", "楚", "초",
		"兵", "象", "士", "馬", "包", "車", "漢", "병", "한"};
	static const signed char val[] = {1, 2, 3, 4, 5, 6, 7, 1, 7, 7, -1, -2, -3, -4, -5, -6, -7, -1, -7};
	signed char b[90] = {0};
	int r = 0, f = 0;
	while (*t && *t != ' ') {
		if (*t == '/') {
			r++, f = 0, t++;
		} else if (*t >= '1' && *t <= '9') {
			f += *t++ - '0';
		} else {
			size_t i, k = 0;
			for (i = 0; i < sizeof val; i++)
				if (!strncmp(t, glyph[i], k = strlen(glyph[i])))
					break;
			if (i == sizeof val)
				return;
			if (r < 10 && f < 9)
				b[r * 9 + f] = val[i];
			f++, t += k;
		}
	}
	while (*t == ' ')
		t++;
	memcpy(e->start, b, 90);
	e->startStm = strncmp(t, "한", 3) && strncmp(t, "漢", 3);
	e->len = 0;
	gotoMove(e, 0);
}

static void reply(JNIEnv *env, jobject thiz, const char *text)
{
	jstring s = (*env)->NewStringUTF(env, text);
	(*env)->CallVoidMethod(env, thiz, receiveMessage, s);
	(*env)->DeleteLocalRef(env, s);
}

static void sendMove(JNIEnv *env, jobject thiz, int m)
{
	char buf[16];
	snprintf(buf, sizeof buf, "move %c%c%c%c", 'a' + (m >> 7) % 9, '0' + (m >> 7) / 9, 'a' + (m & 127) % 9, '0' + (m & 127) / 9);
	reply(env, thiz, buf);
}

/* The result line when the side to move is mated; 1-0 is a cho win. */
static int mated(JNIEnv *env, jobject thiz, Eng *e)
{
	int mv[NMAX];
	if (legal(e->bd, e->stm, mv) || !inCheck(e->bd, e->stm))
		return 0;
	reply(env, thiz, e->stm ? "0-1 {cho is checkmated}" : "1-0 {han is checkmated}");
	return 1;
}

/* The first legal move of the side to move, or a pass when it has none. */
static int firstMove(Eng *e)
{
	int mv[NMAX], k = kingSq(e->bd, e->stm);
	return legal(e->bd, e->stm, mv) ? mv[0] : (k < 0 ? 0 : k << 7 | k);
}

/* The side played is to move: the result if it is mated, else a move sent after a pause. */
static void think(JNIEnv *env, jobject thiz, Eng *e)
{
	if (mated(env, thiz, e))
		return;
	e->pending = firstMove(e);
	clock_gettime(CLOCK_REALTIME, &e->due);
	e->due.tv_nsec += 500000000;
	if (e->due.tv_nsec >= 1000000000)
		e->due.tv_sec++, e->due.tv_nsec -= 1000000000;
}

static void emit(JNIEnv *env, jobject thiz, Eng *e)
{
	int m = e->pending;
	e->pending = -1;
	record(e, m);
	sendMove(env, thiz, m);
	mated(env, thiz, e);
}

static int parseSquare(const char *t)
{
	return t[0] >= 'a' && t[0] <= 'i' && t[1] >= '0' && t[1] <= '9' ? (t[1] - '0') * 9 + t[0] - 'a' : -1;
}

static void command(JNIEnv *env, jobject thiz, Eng *e, char *l)
{
	static const char *cancels[] = {"png", "frc", "exit", "new", "moveto", "go", "break", "analyze", "hint", "pojin", "setboard"};
	size_t w = strcspn(l, " ");
	for (size_t i = 0; i < sizeof cancels / sizeof *cancels; i++)
		if (strlen(cancels[i]) == w && !strncmp(l, cancels[i], w))
			e->pending = -1;
	if (!strncmp(l, "png ", 4)) {
		char buf[64];
		snprintf(buf, sizeof buf, "png2 %s", l + 4);
		reply(env, thiz, buf);
	} else if (!strcmp(l, "new")) {
		setPojin(e, "smsm", "mssm");
		e->play = -1, e->analyzing = 0;
	} else if (!strncmp(l, "pojin ", 6)) {
		char *h = strchr(l + 6, ' ');
		if (h)
			*h++ = 0;
		setPojin(e, strlen(l + 6) == 4 ? l + 6 : "smsm", h && strlen(h) == 4 ? h : "mssm");
	} else if (!strncmp(l, "setboard ", 9)) {
		setBoard(e, l + 9);
	} else if (!strncmp(l, "moveto ", 7)) {
		gotoMove(e, atoi(l + 7));
	} else if (!strcmp(l, "exit")) {
		e->play = -1, e->analyzing = 0;
	} else if (!strcmp(l, "frc")) {
		e->play = -1;
	} else if (!strcmp(l, "analyze")) {
		e->play = -1, e->analyzing = 1;
	} else if (!strcmp(l, "go")) {
		e->analyzing = 0;
		e->play = e->stm;
		think(env, thiz, e);
	} else if (!strcmp(l, "break")) {
		if (!e->analyzing)
			e->play = !e->stm;
	} else if (!strcmp(l, "hint")) {
		sendMove(env, thiz, firstMove(e));
	} else if (!strcmp(l, "movenow")) {
		if (e->pending >= 0)
			emit(env, thiz, e);
	} else if (strlen(l) == 4 && parseSquare(l) >= 0 && parseSquare(l + 2) >= 0) {
		int from = parseSquare(l), to = parseSquare(l + 2), m = from << 7 | to, mv[NMAX], n;
		e->pending = -1;
		if (from == to) {
			if (e->bd[from] != (e->stm ? 7 : -7))
				return;
		} else {
			for (n = legal(e->bd, e->stm, mv); n > 0 && mv[n - 1] != m; n--)
				;
			if (!n)
				return;
		}
		record(e, m);
		if (e->play == e->stm)
			think(env, thiz, e);
	}
}

static Eng *engineFor(JNIEnv *env, jobject lock)
{
	Eng *e = NULL;
	pthread_mutex_lock(&tableMu);
	for (int i = 0; i < neng && !e; i++)
		if ((*env)->IsSameObject(env, engs[i]->lock, lock))
			e = engs[i];
	if (!e) {
		e = calloc(1, sizeof *e);
		e->lock = (*env)->NewGlobalRef(env, lock);
		pthread_mutex_init(&e->mu, NULL);
		pthread_cond_init(&e->cv, NULL);
		e->play = e->pending = -1;
		setPojin(e, "smsm", "mssm");
		engs = realloc(engs, (neng + 1) * sizeof *engs);
		engs[neng++] = e;
	}
	pthread_mutex_unlock(&tableMu);
	return e;
}

JNIEXPORT void JNICALL Java_welviren_janggidosa_Engine_GetIDs(JNIEnv *env, jclass cls)
{
	receiveMessage = (*env)->GetMethodID(env, cls, "receiveMessage", "(Ljava/lang/String;)V");
}

JNIEXPORT void JNICALL Java_welviren_janggidosa_Dosa_setDataDir(JNIEnv *env, jobject dosa, jstring path)
{
	/* no books or tables to read */
}

JNIEXPORT void JNICALL Java_welviren_janggidosa_Dosa_setCmdBuffer(JNIEnv *env, jobject dosa, jstring text, jobject lock)
{
	Eng *e = engineFor(env, lock);
	const char *c = (*env)->GetStringUTFChars(env, text, NULL);
	size_t n = strlen(c);
	pthread_mutex_lock(&e->mu);
	if (e->qlen + n > e->qcap)
		e->q = realloc(e->q, e->qcap = 2 * (e->qlen + n));
	memcpy(e->q + e->qlen, c, n);
	e->qlen += n;
	pthread_cond_signal(&e->cv);
	pthread_mutex_unlock(&e->mu);
	(*env)->ReleaseStringUTFChars(env, text, c);
}

/* Serves the commands queued with this lock, line by line, in order, forever. */
JNIEXPORT void JNICALL Java_welviren_janggidosa_Engine_Main(JNIEnv *env, jobject thiz, jobject lock)
{
	Eng *e = engineFor(env, lock);
	for (;;) {
		char *nl = NULL, *line = NULL;
		int timedOut = 0;
		pthread_mutex_lock(&e->mu);
		while (!(nl = e->qlen ? memchr(e->q, '\n', e->qlen) : NULL) && !timedOut) {
			if (e->pending < 0)
				pthread_cond_wait(&e->cv, &e->mu);
			else
				timedOut = pthread_cond_timedwait(&e->cv, &e->mu, &e->due) == ETIMEDOUT;
		}
		if (nl) {
			size_t n = nl - e->q;
			line = strndup(e->q, n);
			memmove(e->q, nl + 1, e->qlen -= n + 1);
		}
		pthread_mutex_unlock(&e->mu);
		if (!line) {
			emit(env, thiz, e);
			continue;
		}
		size_t n = strlen(line);
		while (n && (line[n - 1] == '\r' || line[n - 1] == ' '))
			line[--n] = 0;
		if (n)
			command(env, thiz, e, line);
		free(line);
	}
}
