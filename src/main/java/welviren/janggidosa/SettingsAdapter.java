/*
 * Builds the rows of a settings list: each fixed position in the list stands for one setting held
 * on the app-wide Dosa object, and getView first inflates a layout chosen by the item's viewType,
 * then fills that row by its position. Checkbox rows go through bindCheckBox, and arrow rows go
 * through bindTextWithIcons or bindThreeWayIcons. Their listeners write straight into Dosa fields,
 * step the item's value label, and call notifyDataSetChanged so that every visible row is bound
 * again from the new state. Sizes are computed once in the constructor from the board view's
 * metrics. The fields textView, imageView, checkBox and selectedIndex are scratch state shared by
 * all binds and listeners. The list passed in must hold its items in the order the hard-coded
 * positions expect.
 */
package welviren.janggidosa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * A BaseAdapter whose row behaviour depends on the row's index as well as on its OptionItem, so
 * reordering the items list without changing the position cases rebinds rows to the wrong
 * settings.
 */
class SettingsAdapter extends BaseAdapter {
	/**
	 * Scratch reference that each bind method reassigns to whichever TextView it is currently
	 * filling; it holds no state between calls.
	 */
	TextView textView;
	/**
	 * Scratch reference to the ImageView currently being sized, reassigned for each arrow or
	 * centre image.
	 */
	ImageView imageView;
	/**
	 * Scratch reference to the row checkbox. For rows 11, 35 and 41, getView sets it before
	 * bindCheckBox looks the same view up again.
	 */
	CheckBox checkBox;
	/**
	 * Shared between the row 8 click and the row 17 dialog. Each overwrites it, and the row 17
	 * dialog listeners read it when the user picks an item or presses ok.
	 */
	int selectedIndex;
	Context context;
	Dosa app;
	LayoutInflater inflater;
	ArrayList<OptionItem> items;
	/**
	 * Display scaledDensity, used to turn pixel sizes into the sp units that
	 * TextView.setTextSize(float) expects.
	 */
	float scaledDensity;
	float minRowHeight;
	/**
	 * textSize1 and textSize2 are in sp, while the margins below are in pixels.
	 */
	float textSize1; // 텍스트 크기
	float textSize2;
	int topMargin;
	int bottomMargin;
	float iconSize;
	float centerIconSize;
	int leftMargin;
	int rightMargin;

	/**
	 * The context must be an Activity whose Application is a Dosa, and app.boardView must already
	 * have its edgeHeight, aspectRatio and viewWidth set. Every size here is derived from those
	 * values.
	 */
	public SettingsAdapter(Context c, ArrayList<OptionItem> list) {
		context = c;
		app = (Dosa) ((Activity) context).getApplication();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = list;
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

		// Example: with edgeHeight 60 px, rows are at least 180 px tall.
		minRowHeight = app.boardView.edgeHeight * 3.0f;
		textSize1 = app.boardView.edgeHeight * 0.9f / scaledDensity;
		// Three aspect-ratio bands pick the text sizes and margins. With edgeHeight 60 and
		// scaledDensity 3: below 1.67 gives text 18 and 12 sp with margins 18 px; below 2.0 gives
		// 18 and 10.8 sp with margins 18 px; from 2.0 up gives 14 and 9.2 sp with topMargin 30 px
		// and bottomMargin 18 px.
		if (app.boardView.aspectRatio < 1.67) {
			textSize1 = app.boardView.edgeHeight * 0.9f / scaledDensity;
			textSize2 = app.boardView.edgeHeight * 0.6f / scaledDensity;
			topMargin = (int) (app.boardView.edgeHeight * 0.3f);
			bottomMargin = (int) (app.boardView.edgeHeight * 0.3f);
		} else if (app.boardView.aspectRatio < 2.0) {
			textSize1 = app.boardView.edgeHeight * 0.9f / scaledDensity;
			textSize2 = app.boardView.edgeHeight * 0.54f / scaledDensity;
			topMargin = (int) (app.boardView.edgeHeight * 0.3f);
			bottomMargin = (int) (app.boardView.edgeHeight * 0.3f);
		} else {
			textSize1 = app.boardView.edgeHeight * 0.7f / scaledDensity;
			textSize2 = app.boardView.edgeHeight * 0.46f / scaledDensity;
			topMargin = (int) (app.boardView.edgeHeight * 0.5f);
			bottomMargin = (int) (app.boardView.edgeHeight * 0.3f);
		}

		// Arrow icons are as tall as 0.9 edge heights, and the centre board image is twice that.
		// For example, edgeHeight 60 gives iconSize 54 and centerIconSize 108.
		iconSize = app.boardView.edgeHeight * 0.9f;
		centerIconSize = iconSize * 2.0f;
		// The side margin is 2% of the board view width and is truncated to whole pixels. For
		// example, viewWidth 1080 gives 21.
		leftMargin = (int) (app.boardView.viewWidth * 0.02f);
		rightMargin = leftMargin;
	}

	/**
	 * Fills the title (text1) and summary (text2) of any row layout that has both. Every other
	 * bind except bindPaddedText calls this first, so every such layout must contain R.id.text1
	 * and R.id.text2 inside a RelativeLayout.
	 */
	private void bindTextViews(final int position, View convertView) {
		convertView.setMinimumHeight((int) minRowHeight);
		textView = (TextView) convertView.findViewById(R.id.text1);
		// The layout params are changed in place and then set back. A recycled view keeps the
		// previous margins, so each margin this row relies on is assigned on every bind.
		RelativeLayout.LayoutParams textViewLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		textViewLayoutParams.leftMargin = leftMargin;
		textViewLayoutParams.topMargin = topMargin;
		textView.setLayoutParams(textViewLayoutParams);
		textView.setTextSize(textSize1);
		textView.setText(items.get(position).title);

		textView = (TextView) convertView.findViewById(R.id.text2);
		textViewLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		textViewLayoutParams.leftMargin = leftMargin;
		// Places the summary below the title by adding the title's sp size, used as a pixel count,
		// to topMargin. For example, topMargin 18 and textSize1 18 give 36 px.
		textViewLayoutParams.topMargin = topMargin + (int) textSize1;
		textViewLayoutParams.bottomMargin = bottomMargin;
		textView.setLayoutParams(textViewLayoutParams);
		textView.setTextSize(textSize2);
		textView.setText(items.get(position).summary);
	}

	/**
	 * Binds a checkbox row to a Dosa boolean. isChecked is the value to show, and the listener,
	 * keyed by position, writes user toggles back to the matching field.
	 */
	private void bindCheckBox(final int position, View convertView, boolean isChecked) {
		// A new listener is created on each bind and captures this row's position. Position is
		// what selects the Dosa field, not the view, because the view may have shown another row
		// before.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Mirrors the checked state into the view's selected state, so selector drawables
				// can react to it.
				buttonView.setSelected(isChecked);
				switch (position) {
					case 4:
						app.randomPojin = isChecked;
						break;
					case 9:
						app.ponder = isChecked;
						break;
					case 10:
						app.timeLimitToHuman = isChecked;
						break;
					case 11:
						app.isMistakeOn = isChecked;
						break;
					case 12:
						app.pojinBook = isChecked;
						break;
					case 15:
						app.isHanDownSide = isChecked;
						break;
					case 18:
						app.autoGiboSave = isChecked;
						break;
					case 19:
						app.autoOpenedGiboSave = isChecked;
						break;
					case 20:
						app.annotSound = isChecked;
						break;
					case 28:
						app.soundOn = isChecked;
						// Rebinds all visible rows after the sound switch changes, so that rows
						// reading soundOn during their bind see the new value.
						notifyDataSetChanged();
						break;
					case 30:
						app.resignAllowed = isChecked;
						break;
					case 31:
						app.bigjangAllowed = isChecked;
						break;
					case 32:
						app.repetitionAllowed = isChecked;
						break;
					case 33:
						app.alwaysUndoOnce = isChecked;
						break;
					case 34:
						app.showThinking = isChecked;
						notifyDataSetChanged(); // 35번 항목의 활성 상태가 이 값에 달려 있음
						break;
					case 35:
						app.showThinkingInView = isChecked;
						break;
					case 36:
						app.tryVarHumanBoth = isChecked;
						break;
					case 37:
						app.showScore = isChecked;
						break;
					case 38:
						app.showLastForm = isChecked;
						break;
					case 39:
						app.humanUpside = isChecked;
						break;
					case 40:
						app.showMateCount = isChecked;
						break;
					case 41:
						app.timeLimitToHumanBoth = isChecked;
						break;
				}
			}
		};
		bindTextViews(position, convertView);
		checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
		// 11, 35, 41번 항목은 호출하는 쪽에서 활성 상태를 정함
		if (position == 11 || position == 35 || position == 41) {
		} else {
			// Re-enables the checkbox, which a recycled view may still hold disabled from row 11,
			// 35 or 41 or from the session check below.
			checkBox.setEnabled(true);
		}
		// Keeps the checkbox's right margin on each bind, in the same way as the text margins.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
		layoutParams.rightMargin = rightMargin;
		checkBox.setLayoutParams(layoutParams);
		// The listener is attached after setChecked, so a forced false for rows 11, 35 and 41 is
		// only shown and never stored into the flag.
		checkBox.setOnCheckedChangeListener(null);
		// setChecked runs with no listener attached. A recycled checkbox may still carry the
		// listener from the row it showed before, and without the null listener above this call
		// would write this row's value into that row's Dosa field.
		checkBox.setChecked(isChecked);
		// isSessionActive가 아니면 4, 11, 38번 항목은 비활성화
		if (app.isSessionActive || (position != 4 && position != 11 && position != 38)) {
		} else {
			// For row 11 this also overrides the enabling done by the caller.
			checkBox.setEnabled(false);
		}
		// Attached last, so only later user taps reach the Dosa fields.
		checkBox.setOnCheckedChangeListener(listener);
	}

	/**
	 * Used only by row 24: a left arrow, a centre board image and a right arrow. The caller must
	 * set the item's centerImage before this reads it.
	 */
	private void bindThreeWayIcons(final int position, View convertView, int leftAlpha, int rightAlpha, View.OnClickListener prevListener, View.OnClickListener nextListener) {
		bindTextViews(position, convertView);
		imageView = (ImageView) convertView.findViewById(R.id.lessthan);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		// The cast binds before the multiply. For example, iconSize 54.6 becomes 54 and then 108,
		// so each arrow is twice as wide as it is tall.
		layoutParams.width = (int) iconSize * 2;
		layoutParams.height = (int) iconSize;
		imageView.setLayoutParams(layoutParams);
		imageView.setImageResource(items.get(position).prevIcon);
		imageView.setAlpha(leftAlpha);
		imageView.setOnClickListener(prevListener);

		imageView = (ImageView) convertView.findViewById(R.id.sboard);
		layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		// The centre image is square at twice the arrow height. For example, iconSize 54 gives 108
		// by 108 px.
		layoutParams.width = (int) centerIconSize;
		layoutParams.height = (int) centerIconSize;
		imageView.setLayoutParams(layoutParams);
		imageView.setImageResource(items.get(position).centerImage);

		imageView = (ImageView) convertView.findViewById(R.id.greaterthan);
		layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		layoutParams.width = (int) iconSize * 2;
		layoutParams.height = (int) iconSize;
		layoutParams.rightMargin = rightMargin;
		imageView.setLayoutParams(layoutParams);
		imageView.setImageResource(items.get(position).nextIcon);
		imageView.setAlpha(rightAlpha);
		imageView.setOnClickListener(nextListener);
	}

	/**
	 * Binds an arrow row whose current choice is shown as text (text3) between a left arrow and a
	 * right arrow. The alpha values, 0 to 255, come from the caller, and the click listeners step
	 * the setting.
	 */
	private void bindTextWithIcons(final int position, View convertView, int leftAlpha, int rightAlpha, View.OnClickListener prevListener, View.OnClickListener nextListener) {
		bindTextViews(position, convertView);
		imageView = (ImageView) convertView.findViewById(R.id.lessthan);
		RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		layoutParams1.width = (int) iconSize * 2;
		layoutParams1.height = (int) iconSize;
		imageView.setLayoutParams(layoutParams1);
		imageView.setImageResource(items.get(position).prevIcon);
		imageView.setAlpha(leftAlpha);
		imageView.setOnClickListener(prevListener);

		textView = (TextView) convertView.findViewById(R.id.text3);
		RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		// text3 keeps the layout params from its layout file. They are fetched and set back
		// unchanged, and only its size and text are updated.
		textView.setLayoutParams(layoutParams2);
		textView.setTextSize(textSize1);
		textView.setText(items.get(position).value);

		imageView = (ImageView) convertView.findViewById(R.id.greaterthan);
		RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		layoutParams3.width = (int) iconSize * 2;
		layoutParams3.height = (int) iconSize;
		layoutParams3.rightMargin = rightMargin;
		imageView.setLayoutParams(layoutParams3);
		imageView.setImageResource(items.get(position).nextIcon);
		imageView.setAlpha(rightAlpha);
		imageView.setOnClickListener(nextListener);
	}

	/**
	 * Section title rows have no summary, so they bypass bindTextViews. The title uses the smaller
	 * size and is indented by leftMargin.
	 */
	private void bindPaddedText(int position, View convertView) {
		textView = (TextView) convertView.findViewById(R.id.text1);
		// The layout's top padding is kept and reused as the bottom padding, so the title is
		// vertically balanced.
		int tvPaddingTopBottom = textView.getPaddingTop();
		textView.setPadding(leftMargin, tvPaddingTopBottom, 0, tvPaddingTopBottom);
		textView.setTextSize(textSize2);
		textView.setText(items.get(position).title);
	}

	@Override
	public OptionItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * ListView recycles views only within one type, so an item's viewType decides which inflated
	 * layout getView may receive as convertView.
	 */
	@Override
	public int getItemViewType(int position) {
		return items.get(position).viewType;
	}

	/**
	 * Five layouts exist, and every OptionItem.viewType must lie in 0 to 4 for ListView's
	 * recycling bins.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}

	// 섹션 제목 행은 선택할 수 없음
	@Override
	public boolean isEnabled(int position) {
		// These five positions must stay the same as the section-title cases in getView, which
		// bind them with bindPaddedText.
		return !(position == 0 || position == 5 || position == 13 || position == 22 || position == 29);
	}

	/**
	 * Each call rebuilds this row's listeners and redraws it from the current Dosa fields. Every
	 * listener ends in notifyDataSetChanged, so any change is seen by every row, including rows
	 * whose enabled state depends on another setting.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) { // 재사용할 뷰가 없을 때만 타입에 맞는 레이아웃을 생성
			int layout = 0;
			switch (items.get(position).viewType) {
				case 0:
					layout = R.layout.sectiontitle;
					break;
				case 1:
					layout = R.layout.lttextgt;
					break;
				case 2:
					layout = R.layout.ltimagegt;
					break;
				case 3:
					layout = R.layout.checkbox;
					break;
				case 4:
					layout = R.layout.text1text2;
					break;
			}
			// Inflated with parent and false, so the ListView gets a view with the right layout
			// params that is not yet attached.
			convertView = inflater.inflate(layout, parent, false);
		}
		// 위치별로 항목 내용과 리스너를 설정
		switch (position) {
			// Row 1 steps humanPlays. In a session it runs from 0 to 3, with labels player_blue,
			// player_red, player_both and player_computer_both in that order.
			case 1: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Outside a session, once currentMove is past 1 the player choice is
						// locked and only a toast is shown.
						if (!app.isSessionActive && app.currentMove > 1) {
							Toast.makeText(context, context.getString(R.string.demo_noplayer), Toast.LENGTH_SHORT).show();
						} else if (app.humanPlays == 0) {
						} else {
							// humanPlays and the shown label are stepped separately. The label
							// moves only if it equals one of the expected strings, so both must
							// start in step.
							app.humanPlays--;
							if (items.get(position).value.equals(context.getString(R.string.player_red))) {
								items.get(position).value = context.getString(R.string.player_blue);
							} else if (items.get(position).value.equals(context.getString(R.string.player_both))) {
								items.get(position).value = context.getString(R.string.player_red);
							} else if (items.get(position).value.equals(context.getString(R.string.player_computer_both))) {
								items.get(position).value = context.getString(R.string.player_both);
							}
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The upper bound of humanPlays depends on the session. With a session it
						// is 3 and further taps do nothing. Without one it is 2 and a toast
						// explains why.
						if (!app.isSessionActive && app.currentMove > 1) {
							Toast.makeText(context, context.getString(R.string.demo_noplayer), Toast.LENGTH_SHORT).show();
						} else if (app.isSessionActive && app.humanPlays == 3) {
						} else if (!app.isSessionActive && app.humanPlays == 2) {
							Toast.makeText(context, context.getString(R.string.demo_nocomputer), Toast.LENGTH_SHORT).show();
						} else {
							// For example, humanPlays 1 with label player_red becomes humanPlays 2
							// with label player_both. A later notifyDataSetChanged also rebinds
							// rows 2, 3 and 41, which depend on humanPlays being 2.
							app.humanPlays++;
							if (items.get(position).value.equals(context.getString(R.string.player_blue))) {
								items.get(position).value = context.getString(R.string.player_red);
							} else if (items.get(1).value.equals(context.getString(R.string.player_red))) {
								items.get(position).value = context.getString(R.string.player_both);
							} else if (items.get(position).value.equals(context.getString(R.string.player_both))) {
								items.get(position).value = context.getString(R.string.player_computer_both);
							}
							notifyDataSetChanged();
						}
					}
				};
				// The right arrow is dimmed only at 3. Outside a session it stays bright at 2, and
				// the toast in nextListener tells the user why nothing happens.
				int leftAlpha;
				int rightAlpha;
				// Alpha 128 dims the arrow at the end of the range and 255 shows it fully. For
				// example, humanPlays 0 dims only the left arrow.
				if (app.humanPlays == 0) {
					leftAlpha = 128;
					rightAlpha = 255;
				} else if (app.humanPlays == 3) {
					leftAlpha = 255;
					rightAlpha = 128;
				} else {
					leftAlpha = 255;
					rightAlpha = 255;
				}
				bindTextWithIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// Row 2 steps blueSetting from 0 to 3, with labels msms, smsm, mssm and smms in that
			// order. Row 3 does the same for redSetting.
			case 2: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Blue and red settings can be changed only during a session or when
						// humanPlays is 2.
						if (!app.isSessionActive && app.humanPlays != 2) {
							Toast.makeText(context, context.getString(R.string.demo_nosetting), Toast.LENGTH_SHORT).show();
						} else if (app.blueSetting == 0) {
						} else {
							app.blueSetting--;
							if (items.get(position).value.equals(context.getString(R.string.smsm))) {
								items.get(position).value = context.getString(R.string.msms);
							} else if (items.get(position).value.equals(context.getString(R.string.mssm))) {
								items.get(position).value = context.getString(R.string.smsm);
							} else if (items.get(position).value.equals(context.getString(R.string.smms))) {
								items.get(position).value = context.getString(R.string.mssm);
							}
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!app.isSessionActive && app.humanPlays != 2) {
							Toast.makeText(context, context.getString(R.string.demo_nosetting), Toast.LENGTH_SHORT).show();
						} else if (app.blueSetting == 3) {
						} else {
							app.blueSetting++;
							if (items.get(position).value.equals(context.getString(R.string.msms))) {
								items.get(position).value = context.getString(R.string.smsm);
							} else if (items.get(position).value.equals(context.getString(R.string.smsm))) {
								items.get(position).value = context.getString(R.string.mssm);
							} else if (items.get(position).value.equals(context.getString(R.string.mssm))) {
								items.get(position).value = context.getString(R.string.smms);
							}
							notifyDataSetChanged();
						}
					}
				};
				int leftAlpha;
				int rightAlpha;
				// Outside a session, and with humanPlays other than 2, both arrows are dimmed to
				// match the toast the listeners show.
				if (app.isSessionActive || (app.humanPlays == 2)) {
					if (app.blueSetting == 0) {
						leftAlpha = 128;
						rightAlpha = 255;
					} else if (app.blueSetting == 3) {
						leftAlpha = 255;
						rightAlpha = 128;
					} else {
						leftAlpha = 255;
						rightAlpha = 255;
					}
				} else {
					leftAlpha = 128;
					rightAlpha = 128;
				}
				bindTextWithIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// Same as row 2 but for redSetting, with the same gate and label strings.
			case 3: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!app.isSessionActive && app.humanPlays != 2) {
							Toast.makeText(context, context.getString(R.string.demo_nosetting), Toast.LENGTH_SHORT).show();
						} else if (app.redSetting == 0) {
						} else {
							app.redSetting--;
							if (items.get(position).value.equals(context.getString(R.string.smsm))) {
								items.get(position).value = context.getString(R.string.msms);
							} else if (items.get(position).value.equals(context.getString(R.string.mssm))) {
								items.get(position).value = context.getString(R.string.smsm);
							} else if (items.get(position).value.equals(context.getString(R.string.smms))) {
								items.get(position).value = context.getString(R.string.mssm);
							}
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!app.isSessionActive && app.humanPlays != 2) {
							Toast.makeText(context, context.getString(R.string.demo_nosetting), Toast.LENGTH_SHORT).show();
						} else if (app.redSetting == 3) {
						} else {
							app.redSetting++;
							if (items.get(position).value.equals(context.getString(R.string.msms))) {
								items.get(position).value = context.getString(R.string.smsm);
							} else if (items.get(position).value.equals(context.getString(R.string.smsm))) {
								items.get(position).value = context.getString(R.string.mssm);
							} else if (items.get(position).value.equals(context.getString(R.string.mssm))) {
								items.get(position).value = context.getString(R.string.smms);
							}
							notifyDataSetChanged();
						}
					}
				};
				int leftAlpha;
				int rightAlpha;
				if (app.isSessionActive || app.humanPlays == 2) {
					if (app.redSetting == 0) {
						leftAlpha = 128;
						rightAlpha = 255;
					} else if (app.redSetting == 3) {
						leftAlpha = 255;
						rightAlpha = 128;
					} else {
						leftAlpha = 255;
						rightAlpha = 255;
					}
				} else {
					leftAlpha = 128;
					rightAlpha = 128;
				}
				bindTextWithIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// Row 4 (randomPojin) is also disabled inside bindCheckBox when no session is active.
			case 4:
				bindCheckBox(position, convertView, app.randomPojin);
				break;
			// Row 6 steps level from 0 to 4, with labels lowest_level to highest_level. It changes
			// only in a session, and reaching 4 disables and unchecks row 11 on the next rebind.
			case 6: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!app.isSessionActive) {
							Toast.makeText(context, context.getString(R.string.demo_nolevel), Toast.LENGTH_SHORT).show();
						} else if (app.level == 0) {
						} else {
							app.level--;
							if (items.get(position).value.equals(context.getString(R.string.low_level))) {
								items.get(position).value = context.getString(R.string.lowest_level);
							} else if (items.get(position).value.equals(context.getString(R.string.middle_level))) {
								items.get(position).value = context.getString(R.string.low_level);
							} else if (items.get(position).value.equals(context.getString(R.string.high_level))) {
								items.get(position).value = context.getString(R.string.middle_level);
							} else if (items.get(position).value.equals(context.getString(R.string.highest_level))) {
								items.get(position).value = context.getString(R.string.high_level);
							}
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!app.isSessionActive) {
							Toast.makeText(context, context.getString(R.string.demo_nolevel), Toast.LENGTH_SHORT).show();
						} else if (app.level == 4) {
						} else {
							app.level++;
							if (items.get(position).value.equals(context.getString(R.string.lowest_level))) {
								items.get(position).value = context.getString(R.string.low_level);
							} else if (items.get(position).value.equals(context.getString(R.string.low_level))) {
								items.get(position).value = context.getString(R.string.middle_level);
							} else if (items.get(position).value.equals(context.getString(R.string.middle_level))) {
								items.get(position).value = context.getString(R.string.high_level);
							} else if (items.get(position).value.equals(context.getString(R.string.high_level))) {
								items.get(position).value = context.getString(R.string.highest_level);
							}
							notifyDataSetChanged();
						}
					}
				};
				int leftAlpha;
				int rightAlpha;
				if (app.isSessionActive) {
					if (app.level == 0) {
						leftAlpha = 128;
						rightAlpha = 255;
					} else if (app.level == 4) {
						leftAlpha = 255;
						rightAlpha = 128;
					} else {
						leftAlpha = 255;
						rightAlpha = 255;
					}
				} else {
					leftAlpha = 128;
					rightAlpha = 128;
				}
				bindTextWithIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// engineStyle runs from 0 to 2, with labels po, sang and abnormal in that order. It
			// changes only during a session.
			case 7: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!app.isSessionActive) {
							Toast.makeText(context, context.getString(R.string.demo_nostyle), Toast.LENGTH_SHORT).show();
						} else if (app.engineStyle == 0) {
						} else {
							app.engineStyle--;
							if (items.get(position).value.equals(context.getString(R.string.level_style_sang))) {
								items.get(position).value = context.getString(R.string.level_style_po);
							} else if (items.get(position).value.equals(context.getString(R.string.level_style_abnormal))) {
								items.get(position).value = context.getString(R.string.level_style_sang);
							}
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!app.isSessionActive) {
							Toast.makeText(context, context.getString(R.string.demo_nostyle), Toast.LENGTH_SHORT).show();
						} else if (app.engineStyle == 2) {
						} else {
							app.engineStyle++;
							if (items.get(position).value.equals(context.getString(R.string.level_style_po))) {
								items.get(position).value = context.getString(R.string.level_style_sang);
							} else if (items.get(position).value.equals(context.getString(R.string.level_style_sang))) {
								items.get(position).value = context.getString(R.string.level_style_abnormal);
							}
							notifyDataSetChanged();
						}
					}
				};
				int leftAlpha;
				int rightAlpha;
				if (app.isSessionActive) {
					if (app.engineStyle == 0) {
						leftAlpha = 128;
						rightAlpha = 255;
					} else if (app.engineStyle == 2) {
						leftAlpha = 255;
						rightAlpha = 128;
					} else {
						leftAlpha = 255;
						rightAlpha = 255;
					}
				} else {
					leftAlpha = 128;
					rightAlpha = 128;
				}
				bindTextWithIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// Row 8 loads the current timeLimitMode into selectedIndex on each bind, and a tap
			// opens the hosting Activity's context menu for this row's view. Row 41 is enabled
			// only while timeLimitMode is 0.
			case 8:
				selectedIndex = app.timeLimitMode;
				bindTextViews(position, convertView);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((Activity) context).openContextMenu(view);
					}
				});
				break;
			case 9:
				bindCheckBox(position, convertView, app.ponder);
				break;
			case 10:
				bindCheckBox(position, convertView, app.timeLimitToHuman);
				break;
			// Row 11 is forced off and disabled at level 4, when the shown false is not written
			// back to isMistakeOn. Below level 4 it shows isMistakeOn but is still disabled
			// outside a session.
			case 11:
				checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				if (app.level == 4) {
					checkBox.setEnabled(false);
					bindCheckBox(position, convertView, false);
				} else {
					checkBox.setEnabled(true);
					bindCheckBox(position, convertView, app.isMistakeOn);
				}
				break;
			case 12:
				bindCheckBox(position, convertView, app.pojinBook);
				break;
			// Row 14 steps giboSetting from 0 to 2, with labels gibo_nochange, gibo_msms and
			// gibo_smsm in that order. It has no session gate.
			case 14: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.giboSetting == 0) {
						} else {
							app.giboSetting--;
							if (items.get(position).value.equals(context.getString(R.string.gibo_smsm))) {
								items.get(position).value = context.getString(R.string.gibo_msms);
							} else if (items.get(position).value.equals(context.getString(R.string.gibo_msms))) {
								items.get(position).value = context.getString(R.string.gibo_nochange);
							}
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.giboSetting == 2) {
						} else {
							app.giboSetting++;
							if (items.get(position).value.equals(context.getString(R.string.gibo_nochange))) {
								items.get(position).value = context.getString(R.string.gibo_msms);
							} else if (items.get(position).value.equals(context.getString(R.string.gibo_msms))) {
								items.get(position).value = context.getString(R.string.gibo_smsm);
							}
							notifyDataSetChanged();
						}
					}
				};
				int leftAlpha;
				int rightAlpha;
				if (app.giboSetting == 0) {
					leftAlpha = 128;
					rightAlpha = 255;
				} else if (app.giboSetting == 2) {
					leftAlpha = 255;
					rightAlpha = 128;
				} else {
					leftAlpha = 255;
					rightAlpha = 255;
				}
				bindTextWithIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// Section title rows. isEnabled makes them unselectable.
			case 0:
			case 5:
			case 13:
			case 22:
			case 29:
				bindPaddedText(position, convertView);
				break;
			case 15:
				bindCheckBox(position, convertView, app.isHanDownSide);
				break;
			// Row 16 steps inputFormat from 0 to 2, with labels new_coord, old_coord and
			// english_coord in that order.
			case 16: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.inputFormat == 0) {
						} else {
							app.inputFormat--;
							if (items.get(position).value.equals(context.getString(R.string.old_coord))) {
								items.get(position).value = context.getString(R.string.new_coord);
							} else if (items.get(position).value.equals(context.getString(R.string.english_coord))) {
								items.get(position).value = context.getString(R.string.old_coord);
							}
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.inputFormat == 2) {
						} else {
							app.inputFormat++;
							if (items.get(position).value.equals(context.getString(R.string.new_coord))) {
								items.get(position).value = context.getString(R.string.old_coord);
							} else if (items.get(position).value.equals(context.getString(R.string.old_coord))) {
								items.get(position).value = context.getString(R.string.english_coord);
							}
							notifyDataSetChanged();
						}
					}
				};
				int leftAlpha;
				int rightAlpha;
				if (app.inputFormat == 0) {
					leftAlpha = 128;
					rightAlpha = 255;
				} else if (app.inputFormat == 2) {
					leftAlpha = 255;
					rightAlpha = 128;
				} else {
					leftAlpha = 255;
					rightAlpha = 255;
				}
				bindTextWithIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// Row 17 opens a single-choice dialog for autoMoveTimeSpan. Its values map to dialog
			// indices through the nine-entry table in okClickListener, so that table and
			// R.array.automove must list entries in the same order.
			case 17:
				bindTextViews(position, convertView);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Finds the index of the current value. For example, autoMoveTimeSpan 10
						// preselects index 4, and any value not in the table gives -1, so no item
						// is shown checked.
						if (app.autoMoveTimeSpan == 1) {
							selectedIndex = 0;
						} else if (app.autoMoveTimeSpan == 2) {
							selectedIndex = 1;
						} else if (app.autoMoveTimeSpan == 3) {
							selectedIndex = 2;
						} else if (app.autoMoveTimeSpan == 5) {
							selectedIndex = 3;
						} else if (app.autoMoveTimeSpan == 10) {
							selectedIndex = 4;
						} else if (app.autoMoveTimeSpan == 15) {
							selectedIndex = 5;
						} else if (app.autoMoveTimeSpan == 20) {
							selectedIndex = 6;
						} else if (app.autoMoveTimeSpan == 30) {
							selectedIndex = 7;
						} else if (app.autoMoveTimeSpan == 60) {
							selectedIndex = 8;
						} else {
							selectedIndex = -1;
						}

						// Stores the value at selectedIndex in the table. For example, picking the
						// seventh entry (index 6) sets autoMoveTimeSpan to 20.
						DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								int[] timeSpanArray = {1, 2, 3, 5, 10, 15, 20, 30, 60};
								app.autoMoveTimeSpan = timeSpanArray[selectedIndex];
							}
						};
						// Picking an item only updates selectedIndex. Nothing is stored until the
						// button labelled ok is pressed.
						DialogInterface.OnClickListener singleListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int indexSelected) {
								selectedIndex = indexSelected;
							}
						};
						AlertDialog.Builder menuDialog = new AlertDialog.Builder(context);
						menuDialog.setTitle(context.getString(R.string.automove));
						menuDialog.setSingleChoiceItems(R.array.automove, selectedIndex, singleListener);
						// The ok label goes on the negative button and the cancel label on the
						// positive one. Only the ok-labelled button has a listener, and the other
						// one simply closes the dialog.
						menuDialog.setNegativeButton(context.getString(R.string.ok), okClickListener);
						menuDialog.setPositiveButton(context.getString(R.string.cancel), null);
						menuDialog.show();
					}
				});
				break;
			case 18:
				bindCheckBox(position, convertView, app.autoGiboSave);
				break;
			case 19:
				bindCheckBox(position, convertView, app.autoOpenedGiboSave);
				break;
			case 20:
				bindCheckBox(position, convertView, app.annotSound);
				break;
			// Row 21 opens the UserInfo activity from this context.
			case 21:
				bindTextViews(position, convertView);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						context.startActivity(new Intent(context, UserInfo.class));
					}
				});
				break;
			// Row 23 steps skin from 0 to 5, with labels appear_white, appear_yellow, appear_gray,
			// appear_skyblue, appear_green and appear_blue in that order. The left arrow moves
			// towards white.
			case 23: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.skin == 0) {
						} else {
							app.skin--;
							if (items.get(position).value.equals(context.getString(R.string.appear_blue))) {
								items.get(position).value = context.getString(R.string.appear_green);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_green))) {
								items.get(position).value = context.getString(R.string.appear_skyblue);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_skyblue))) {
								items.get(position).value = context.getString(R.string.appear_gray);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_gray))) {
								items.get(position).value = context.getString(R.string.appear_yellow);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_yellow))) {
								items.get(position).value = context.getString(R.string.appear_white);
							}
							// The context must be an Option activity. Its list gets its background
							// applied again for the new skin before the rows are rebound.
							app.applyListBackground(((Option) context).list);
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.skin == 5) {
						} else {
							app.skin++;
							if (items.get(position).value.equals(context.getString(R.string.appear_green))) {
								items.get(position).value = context.getString(R.string.appear_blue);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_skyblue))) {
								items.get(position).value = context.getString(R.string.appear_green);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_gray))) {
								items.get(position).value = context.getString(R.string.appear_skyblue);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_yellow))) {
								items.get(position).value = context.getString(R.string.appear_gray);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_white))) {
								items.get(position).value = context.getString(R.string.appear_yellow);
							}
							app.applyListBackground(((Option) context).list);
							notifyDataSetChanged();
						}
					}
				};
				int leftAlpha;
				int rightAlpha;
				if (app.skin == 0) {
					leftAlpha = 128;
					rightAlpha = 255;
				} else if (app.skin == 5) {
					leftAlpha = 255;
					rightAlpha = 128;
				} else {
					leftAlpha = 255;
					rightAlpha = 255;
				}
				bindTextWithIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// Row 24 steps boardImageIndex from 0 to 5 with no label. The centre image alone shows
			// the choice.
			case 24: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.boardImageIndex == 0) {
						} else {
							app.boardImageIndex--;
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.boardImageIndex == 5) {
						} else {
							app.boardImageIndex++;
							notifyDataSetChanged();
						}
					}
				};
				int leftAlpha;
				int rightAlpha;
				// Maps the index to a drawable (board1s to board6s) and stores it on the item,
				// because bindThreeWayIcons reads centerImage from the item. An index outside 0 to
				// 5 keeps the item's previous image with both arrows bright.
				switch (app.boardImageIndex) {
					case 0:
						items.get(position).centerImage = R.drawable.board1s;
						leftAlpha = 128;
						rightAlpha = 255;
						break;
					case 1:
						items.get(position).centerImage = R.drawable.board2s;
						leftAlpha = 255;
						rightAlpha = 255;
						break;
					case 2:
						items.get(position).centerImage = R.drawable.board3s;
						leftAlpha = 255;
						rightAlpha = 255;
						break;
					case 3:
						items.get(position).centerImage = R.drawable.board4s;
						leftAlpha = 255;
						rightAlpha = 255;
						break;
					case 4:
						items.get(position).centerImage = R.drawable.board5s;
						leftAlpha = 255;
						rightAlpha = 255;
						break;
					case 5:
						items.get(position).centerImage = R.drawable.board6s;
						leftAlpha = 255;
						rightAlpha = 128;
						break;
					default:
						leftAlpha = 255;
						rightAlpha = 255;
						break;
				}
				bindThreeWayIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// Row 25 switches janggunVoice between 0 and 1, with labels appear_sound_man and
			// appear_sound_woman.
			case 25: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.janggunVoice == 0) {
						} else {
							app.janggunVoice--;
							items.get(position).value = context.getString(R.string.appear_sound_man);
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.janggunVoice == 1) {
						} else {
							app.janggunVoice++;
							items.get(position).value = context.getString(R.string.appear_sound_woman);
							notifyDataSetChanged();
						}
					}
				};
				int leftAlpha;
				int rightAlpha;
				// Every bind of this row loads the three clips for the current voice into
				// soundPool again and replaces the stored ids, unloading the clips they held.
				if (app.janggunVoice == 0) {
					leftAlpha = 128;
					rightAlpha = 255;
					// Only the current voice's three ids are unloaded and loaded again. The other
					// voice's ids keep whatever they held before.
					app.soundPool.unload(app.janggunMaleSoundId);
					app.soundPool.unload(app.munggunMaleSoundId);
					app.soundPool.unload(app.bigjangMaleSoundId);
					app.janggunMaleSoundId = app.soundPool.load(context, R.raw.janggun_m, 1);
					app.munggunMaleSoundId = app.soundPool.load(context, R.raw.munggun_m, 1);
					app.bigjangMaleSoundId = app.soundPool.load(context, R.raw.bigjang_m, 1);
				} else {
					leftAlpha = 255;
					rightAlpha = 128;
					app.soundPool.unload(app.janggunFemaleSoundId);
					app.soundPool.unload(app.munggunFemaleSoundId);
					app.soundPool.unload(app.bigjangFemaleSoundId);
					app.janggunFemaleSoundId = app.soundPool.load(context, R.raw.janggun_f, 1);
					app.munggunFemaleSoundId = app.soundPool.load(context, R.raw.munggun_f, 1);
					app.bigjangFemaleSoundId = app.soundPool.load(context, R.raw.bigjang_f, 1);
				}
				bindTextWithIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// Row 26 steps moveSoundChoice from 0 to 2, with labels appear_sound_first,
			// appear_sound_second and appear_sound_third. Each step also switches
			// selectedMoveSoundId to the preloaded id for that choice.
			case 26: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.moveSoundChoice == 0) {
						} else {
							app.moveSoundChoice--;
							if (items.get(position).value.equals(context.getString(R.string.appear_sound_second))) {
								items.get(position).value = context.getString(R.string.appear_sound_first);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_sound_third))) {
								items.get(position).value = context.getString(R.string.appear_sound_second);
							}
							switch (app.moveSoundChoice) {
								case 0:
									app.selectedMoveSoundId = app.moveSound0Id;
									// Plays the newly chosen sound once as a preview: volume 0.99
									// on both channels, priority 0, no loop and normal rate.
									app.soundPool.play(app.selectedMoveSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
								case 1:
									app.selectedMoveSoundId = app.moveSound1Id;
									app.soundPool.play(app.selectedMoveSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
								case 2:
									app.selectedMoveSoundId = app.moveSound2Id;
									app.soundPool.play(app.selectedMoveSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
							}
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.moveSoundChoice == 2) {
						} else {
							app.moveSoundChoice++;
							if (items.get(position).value.equals(context.getString(R.string.appear_sound_first))) {
								items.get(position).value = context.getString(R.string.appear_sound_second);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_sound_second))) {
								items.get(position).value = context.getString(R.string.appear_sound_third);
							}
							switch (app.moveSoundChoice) {
								case 0:
									app.selectedMoveSoundId = app.moveSound0Id;
									app.soundPool.play(app.selectedMoveSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
								case 1:
									app.selectedMoveSoundId = app.moveSound1Id;
									app.soundPool.play(app.selectedMoveSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
								case 2:
									app.selectedMoveSoundId = app.moveSound2Id;
									app.soundPool.play(app.selectedMoveSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
							}
							notifyDataSetChanged();
						}
					}
				};
				int leftAlpha;
				int rightAlpha;
				if (app.moveSoundChoice == 0) {
					leftAlpha = 128;
					rightAlpha = 255;
				} else if (app.moveSoundChoice == 2) {
					leftAlpha = 255;
					rightAlpha = 128;
				} else {
					leftAlpha = 255;
					rightAlpha = 255;
				}
				bindTextWithIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// Row 27 steps captureSoundChoice in the same way, with selectedCaptureSoundId and a
			// preview of the new capture sound.
			case 27: {
				View.OnClickListener prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.captureSoundChoice == 0) {
						} else {
							app.captureSoundChoice--;
							if (items.get(position).value.equals(context.getString(R.string.appear_sound_second))) {
								items.get(position).value = context.getString(R.string.appear_sound_first);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_sound_third))) {
								items.get(position).value = context.getString(R.string.appear_sound_second);
							}
							switch (app.captureSoundChoice) {
								case 0:
									app.selectedCaptureSoundId = app.captureSound0Id;
									app.soundPool.play(app.selectedCaptureSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
								case 1:
									app.selectedCaptureSoundId = app.captureSound1Id;
									app.soundPool.play(app.selectedCaptureSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
								case 2:
									app.selectedCaptureSoundId = app.captureSound2Id;
									app.soundPool.play(app.selectedCaptureSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
							}
							notifyDataSetChanged();
						}
					}
				};
				View.OnClickListener nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (app.captureSoundChoice == 2) {
						} else {
							app.captureSoundChoice++;
							if (items.get(position).value.equals(context.getString(R.string.appear_sound_first))) {
								items.get(position).value = context.getString(R.string.appear_sound_second);
							} else if (items.get(position).value.equals(context.getString(R.string.appear_sound_second))) {
								items.get(position).value = context.getString(R.string.appear_sound_third);
							}
							switch (app.captureSoundChoice) {
								case 0:
									app.selectedCaptureSoundId = app.captureSound0Id;
									app.soundPool.play(app.selectedCaptureSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
								case 1:
									app.selectedCaptureSoundId = app.captureSound1Id;
									app.soundPool.play(app.selectedCaptureSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
								case 2:
									app.selectedCaptureSoundId = app.captureSound2Id;
									app.soundPool.play(app.selectedCaptureSoundId, 0.99f, 0.99f, 0, 0, 1);
									break;
							}
							notifyDataSetChanged();
						}
					}
				};
				int leftAlpha;
				int rightAlpha;
				if (app.captureSoundChoice == 0) {
					leftAlpha = 128;
					rightAlpha = 255;
				} else if (app.captureSoundChoice == 2) {
					leftAlpha = 255;
					rightAlpha = 128;
				} else {
					leftAlpha = 255;
					rightAlpha = 255;
				}
				bindTextWithIcons(position, convertView, leftAlpha, rightAlpha, prevListener, nextListener);
				break;
			}
			// Row 28's listener also calls notifyDataSetChanged, so changing soundOn rebinds every
			// visible row.
			case 28:
				bindCheckBox(position, convertView, app.soundOn);
				break;
			case 30:
				bindCheckBox(position, convertView, app.resignAllowed);
				break;
			case 31:
				bindCheckBox(position, convertView, app.bigjangAllowed);
				break;
			case 32:
				bindCheckBox(position, convertView, app.repetitionAllowed);
				break;
			case 33:
				bindCheckBox(position, convertView, app.alwaysUndoOnce);
				break;
			// Row 34 controls whether row 35 is usable, and its listener rebinds the list after
			// each toggle.
			case 34:
				bindCheckBox(position, convertView, app.showThinking);
				break;
			case 35:
				checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				// Row 35 is usable only while showThinking is set. Row 34 calls
				// notifyDataSetChanged so this is re-evaluated.
				if (app.showThinking) {
					checkBox.setEnabled(true);
					bindCheckBox(position, convertView, app.showThinkingInView);
				} else {
					checkBox.setEnabled(false);
					bindCheckBox(position, convertView, false);
				}
				break;
			case 36:
				bindCheckBox(position, convertView, app.tryVarHumanBoth);
				break;
			case 37:
				bindCheckBox(position, convertView, app.showScore);
				break;
			case 38:
				bindCheckBox(position, convertView, app.showLastForm);
				break;
			case 39:
				bindCheckBox(position, convertView, app.humanUpside);
				break;
			case 40:
				bindCheckBox(position, convertView, app.showMateCount);
				break;
			// Row 41 depends on humanPlays and timeLimitMode. Row 1's arrows end in
			// notifyDataSetChanged, so stepping humanPlays re-evaluates this row.
			case 41:
				checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				// Usable only when humanPlays is 2 and timeLimitMode is 0. Otherwise it shows
				// unchecked.
				if (app.humanPlays == 2 && app.timeLimitMode == 0) {
					checkBox.setEnabled(true);
					bindCheckBox(position, convertView, app.timeLimitToHumanBoth);
				} else {
					checkBox.setEnabled(false);
					bindCheckBox(position, convertView, false);
				}
				break;
		}

		// Returns the same view that was passed in when one was given, now rebound for this
		// position.
		return convertView;
	}
}
