package welviren.janggidosa;

/**
 * One header row of ShowGiboInfo: the field's label and its current, editable value.
 */
public class InfoEntry {
	String label;
	String value;

	public InfoEntry(String label, String value) {
		this.label = label;
		this.value = value;
	}
}
