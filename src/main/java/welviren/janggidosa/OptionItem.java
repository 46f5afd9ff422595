package welviren.janggidosa;

/**
 * One row of the option list. viewType picks the row layout in SettingsAdapter: 0 section title,
 * 1 value between arrows, 2 image between arrows, 3 checkbox, 4 text only.
 */
class OptionItem {
	int viewType;
	String title;
	String summary;
	int prevIcon;
	String value;
	int centerImage;
	int nextIcon;

	OptionItem(int viewType, String title, String summary, int prevIcon, String value, int centerImage, int nextIcon) {
		this.viewType = viewType;
		this.title = title;
		this.summary = summary;
		this.prevIcon = prevIcon;
		this.value = value;
		this.centerImage = centerImage;
		this.nextIcon = nextIcon;
	}
}
