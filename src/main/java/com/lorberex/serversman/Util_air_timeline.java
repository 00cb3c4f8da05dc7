/*
 * Builds static HTML timeline pages from a list of media entries. refreshTimeLine copies the
 * caller's list into the shared timelineentry, sorts it newest first and logs each entry.
 * timelineHtml then writes timeline.html, whose link bar comes from setFileDataContact. That step
 * also fills create_date with up to three distinct dates. timelineHtmlDate needs those dates and
 * writes one page per date, grouping that day's photo, music and video entries into template
 * sections.
 */
package com.lorberex.serversman;

import android.content.Context;
import android.content.res.Resources;

import com.lorberex.serversman.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds only static members, so every call shares timelineentry, create_date and DATE_VIEW.
 */
public class Util_air_timeline {

	/** 日付用 */
	public static int DATE_MAIN = 0;
	public static int DATE_SECOND = 1;
	public static int DATE_THIRD = 2;
	/**
	 * Index into the datecolumn array of setFileDataContact. It is reset to DATE_MAIN and raised
	 * once for each new date, and a value past DATE_THIRD ends the scan.
	 */
	public static int DATE_VIEW = DATE_MAIN;
	/**
	 * Dates that get a link and a per-date page, in the order they are first met in the sorted
	 * list. refreshTimeLine replaces the list, and setFileDataContact fills it.
	 */
	public static ArrayList<String>create_date = new ArrayList<String>();

	/** タイムラインリスト */
	public static List<TimelineEntry> timelineentry = new ArrayList<TimelineEntry>();

	/** タイムライン用データbean */
	public static class TimelineEntry {
		/**
		 * Sort key for refreshTimeLine; larger values sort first.
		 */
		public long data_added_long;
		public String data;
		public String album;
		public String album_art;
		public String album_id;
		public String artist;
		public String bucketid;
		public String bucketname;
		public String display_name;
		public String duration;
		public String title;
		public String imgdata;
		public String imgfolder;
		/**
		 * Entries are grouped by exact string equality on this value. Characters 0-3, 5-6 and 8-9
		 * are read as year, month and day, so it must hold at least ten characters.
		 */
		public String data_added;
		public String thumdata;
		public String pathBuketHashmapValue;
		/**
		 * timelineHtmlDate renders 0 as a photo, 1 as music and 2 as video. Any other value
		 * appears on no date page.
		 */
		public int type;
	}

	/** Month表示（フォルダー名用） */
	public static final String[] monthConst = { "January", "February",
			"March", "April", "May", "June", "July", "August", "September",
			"October", "November", "December" };

	/**
	 * リストを配列に格納
	 * 
	 * @param list
	 * @param context
	 * @param sizeType
	 */
	public static void refreshTimeLine(ArrayList<TimelineEntry> list,
			Context context, String sizeType) {
		// After the copy the caller's list is cleared, so the entries are reachable only through
		// timelineentry.
		timelineentry = (ArrayList<TimelineEntry>) list.clone();
		list.clear();
		// Starts from an empty date list, so dates from an earlier refresh do not produce extra
		// pages.
		create_date = new ArrayList<String>();
		Collections.sort(timelineentry, new Comparator<TimelineEntry>() {
			@Override
			public int compare(TimelineEntry entry1, TimelineEntry entry2) {
				// Descending order: for entry1 = 3000 and entry2 = 5000 the result is 2000, so
				// entry2 comes first.
				return (int) (entry2.data_added_long - entry1.data_added_long); // desc
																				// data_added_long
			}
		});
		
		for (int i = 0; i < timelineentry.size(); i++) {
			logout("type", timelineentry.get(i).type + "");
			logout("thumdata", timelineentry.get(i).thumdata);
			logout("imgdata", timelineentry.get(i).imgdata);
			logout("title", timelineentry.get(i).title);
			logout("data", timelineentry.get(i).data);
			logout("data_added_long", timelineentry.get(i).data_added_long + "");
			logout("data_added", timelineentry.get(i).data_added);
		}
		// Must run before timelineHtmlDate, because only setFileDataContact, reached from here,
		// fills create_date.
		timelineHtml(context);
		if (create_date != null) {
			timelineHtmlDate(context);
		}
	}

	/**
	 * 各日ごとのHTML作成
	 * 
	 * @param context
	 */
	public static void timelineHtmlDate(Context context) {
		// Writes into the same folder as timeline.html, so the links from the link bar resolve.
		String rootpath = ServersMan_Util.appDirectory
				+ "/www/davroot/MyStorage/AirDisplay/";
		ServersMan_Util.checkFolder(rootpath);
		StringBuffer date = new StringBuffer();
		StringBuffer photodata = new StringBuffer();
		StringBuffer musicdata = new StringBuffer();
		StringBuffer videodata = new StringBuffer();

		Resources r = context.getResources();
		for (int i = 0; i < create_date.size(); i++) {
			String datename = create_date.get(i);
			date = new StringBuffer();
			photodata = new StringBuffer();
			musicdata = new StringBuffer();
			videodata = new StringBuffer();
			date.append("<h3>" + datename + "</h3>");
			// Scans every entry for each date, so the work grows with dates times entries.
			for (int j = 0; j < timelineentry.size(); j++) {
				if (timelineentry.get(j).data_added.equals(datename)) {
					if (timelineentry.get(j).type == 0) {
						// The item template is read again from the raw resource for every entry.
						// replaceAll treats '$' and '\' in a replacement value as group references
						// and escapes.
						String img_string = new StringBuffer().append(
								setReadFile(r
										.openRawResource(R.raw.timelinedatelist_photo)))
								.toString();
						// Only the thumbnail's file name is kept, placed under a fixed thumbnail
						// folder two levels up.
						img_string = img_string.replaceAll("@IMGSRC",
								"../../.AirDisplayThumbImglist/"
										+ getFilename(timelineentry.get(j).thumdata));

						String file = getFilename(timelineentry.get(j).imgdata);
						String dbPath = timelineentry.get(j).pathBuketHashmapValue;
						// Prefixing "../.." makes the stored absolute path relative to the page,
						// two folders up.
						img_string = img_string.replaceAll("@IMGLINK",
								ServersMan_Util.setString("../.." + timelineentry.get(j).imgdata));
						img_string = img_string.replaceAll("@IMGTITLE",
								ServersMan_Util.setString(timelineentry.get(j).imgdata));
						photodata.append(img_string);
					} else if (timelineentry.get(j).type == 1) {
						String music_string = new StringBuffer().append(
								setReadFile(r
										.openRawResource(R.raw.timelinedatelist_music)))
								.toString();
						String file = getFilename(timelineentry.get(j).data);
						String dbPath = timelineentry.get(j).pathBuketHashmapValue;
						music_string = music_string.replaceAll("@MEDIALINK",
								ServersMan_Util.setString("../.." + timelineentry.get(j).data));
						music_string = music_string.replaceAll("@MEDIATITLE",
								ServersMan_Util.setString(timelineentry.get(j).data));
						music_string = music_string.replaceAll("@MEDIADISPLAY", ServersMan_Util.setString(timelineentry.get(j).title));
						music_string = music_string.replaceAll("@ALBUM", ServersMan_Util.setString(timelineentry.get(j).album));
						music_string = music_string.replaceAll("@DURATION",	timelineentry.get(j).duration);
						music_string = music_string.replaceAll("@ARTIST", ServersMan_Util.setString(timelineentry.get(j).artist));

						musicdata.append(music_string);
					} else if (timelineentry.get(j).type == 2) {
						String video_string = new StringBuffer().append(
								setReadFile(r
										.openRawResource(R.raw.timelinedatelist_video)))
								.toString();
						String file = getFilename(timelineentry.get(j).data);
						String dbPath = timelineentry.get(j).pathBuketHashmapValue;
						video_string = video_string.replaceAll("@MEDIALINK",
								ServersMan_Util.setString("../.." + timelineentry.get(j).data));
						video_string = video_string.replaceAll("@MEDIATITLE",
								ServersMan_Util.setString(timelineentry.get(j).data));
						video_string = video_string.replaceAll("@MEDIADISPLAY", ServersMan_Util.setString(timelineentry.get(j).title));
						video_string = video_string.replaceAll("@DURATION", timelineentry.get(j).duration);
						// For videos, a null artist or folder becomes "" before substitution.
						String artist = timelineentry.get(j).artist == null ? "" : timelineentry.get(j).artist;
						video_string = video_string.replaceAll("@ARTIST", ServersMan_Util.setString(artist));
						String folder = timelineentry.get(j).bucketname == null ? "" : timelineentry.get(j).bucketname;
						video_string = video_string.replaceAll("@FOLDER", ServersMan_Util.setString(folder));

						videodata.append(video_string);
					}
				}
			}
			// Sections always appear in the order photos, music, video, whatever the order of the
			// entries, and a section is added only when it has items.
			if (photodata.length() > 0) {
				date.append("<h3>\ufffd\u0290^</h3>");
				date.append("<div id=\"photo_02\">");
				date.append(photodata);
				date.append("<div class=\"clear\"></div>");
				date.append("</div>");
			}
			if (musicdata.length() > 0) {
				date.append("<h3>\ufffd\ufffd\ufffdy</h3>");
				date.append("<div id=\"files\">");
				date.append(musicdata);
				date.append("<div class=\"clear\"></div>");
				date.append("</div>");
			}
			if (videodata.length() > 0) {
				date.append("<h3>\ufffdr\ufffdf\ufffdI</h3>");
				date.append("<div id=\"files\">");
				date.append(videodata);
				date.append("<div class=\"clear\"></div>");
				date.append("</div>");
			}
			LogUtil.d("sbsbsb","null?");
			LogUtil.d("sbsbsb", "not null !!!");
			
			// The heading and sections of this date replace @TIMELINELIST in the per-date
			// template.
			String htmldata = setImgHtml2(date, r.openRawResource(R.raw.timelinedate));
			// The name is built from the same date substrings as the @TIMELINE_HTML link in
			// setFileDataContact, so each link points at its page.
			ServersMan_Util.setFileWrite(rootpath,
					htmldata,
					"timeline_" + create_date.get(i).substring(0, 4) + "-"
							+ create_date.get(i).substring(5, 7) + "-"
							+ create_date.get(i).substring(8, 10) + ".html");
		}
		System.gc();

	}

	/**
	 * パスからファイル名を取得
	 * 
	 * @param path
	 * @return
	 */
	public static String getFilename(String path) {
		// Returns the last path segment: "/a/b/c.jpg" gives "c.jpg".
		File f = new File(path);
		return f.getName();
	}

	/**
	 * パスから親フォルダのパスを取得
	 * 
	 * @param path
	 * @return
	 */
	public static String getFilePath(String path) {
		// Returns null when the path has no parent segment: "c.jpg" gives null.
		File f = new File(path);
		return f.getParent();
	}

	/**
	 * Log出力
	 * 
	 * @param tag
	 * @param message
	 */
	public static void logout(String tag, String message) {
		// Null messages are logged as the text "null".
		if (message != null) {
			LogUtil.d(tag, "" + message);
		} else {
			LogUtil.d(tag, "null");
		}
	}

	/**
	 * HTML作成【タイムライン】
	 */
	public static void timelineHtml(Context context) {
		String rootpath = ServersMan_Util.appDirectory
				+ "/www/davroot/MyStorage/AirDisplay/";
		ServersMan_Util.checkFolder(rootpath);
		Resources r = context.getResources();
		// The link bar is built from the timelinelist template and then inserted into the timeline
		// template.
		String htmldata = setImgHtml2(setImgHtml(r.openRawResource(R.raw.timelinelist)),
				r.openRawResource(R.raw.timeline));
		ServersMan_Util.setFileWrite(rootpath, htmldata, "timeline.html");
		htmldata = null;
		System.gc();
	}

	/**
	 * テンプレートの@TIMELINELISTを置き換え
	 * 
	 * @param sb
	 * @param is
	 * @return
	 */
	private static String setImgHtml2(StringBuffer sb, InputStream is) {
		// If reading fails before the template is stored, "" is returned. If it fails after, the
		// template is returned without the substitution.
		String setbase = "";
		String file = sb.toString();

		try {
			// テンプレートからHTMLを作成
			StringBuffer html = new StringBuffer();
			String htmlLine;
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			// Empty lines are dropped, and each kept line ends with "\n".
			while ((htmlLine = br.readLine()) != null) {
				// 空文字（""）もしくはnullでない場合
				if (htmlLine != null && !htmlLine.equals("")) {
					html.append(htmlLine).append("\n");
				}
			}
			br.close();
			setbase = html.toString();

			// replace is literal here, so '$' in the list body is kept as is.
			return setbase.replace("@TIMELINELIST", file);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return setbase;
	}

	/**
	 * HTML作成
	 * 
	 * @return
	 */
	private static StringBuffer setImgHtml(InputStream is) {
		StringBuffer filedata = new StringBuffer();
		filedata = setReadFile(is);
		StringBuffer sb = new StringBuffer();
		sb.append(filedata);

		// Expands the link template into the date links, replacing the raw template text.
		sb = setFileDataContact(sb);
		return sb;
	}

	/**
	 * 指定のファイルを読み込んで、StringBufferを返す
	 * 
	 * @param is
	 * @return
	 */
	private static StringBuffer setReadFile(InputStream is) {
		// On a read error, the lines read so far are returned.
		StringBuffer filedata = new StringBuffer();
		try {
			// テンプレートからHTMLを作成
			String htmlLine;
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			while ((htmlLine = br.readLine()) != null) {
				// 空文字（""）もしくはnullでない場合
				if (htmlLine != null && !htmlLine.equals("")) {
					filedata.append(htmlLine).append("\n");
				}
			}
			br.close();
			return filedata;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filedata;
	}

	/**
	 * 日付ごとのリンクHTMLを作成（最大3日分）
	 * 
	 * @param filedata
	 * @return
	 */
	private static StringBuffer setFileDataContact(StringBuffer filedata) {
		List<String> link_list = new ArrayList<String>();
		StringBuffer sb_data = new StringBuffer();
		String file = filedata.toString();

		// Starting from the first entry's date makes entry 0 take the equal-date branch, where it
		// adds the first link.
		String currentDate = timelineentry.isEmpty() ? null : timelineentry.get(0).data_added;
		DATE_VIEW = DATE_MAIN;
		// Dates map to columns by order: first gets "time_02", second "time_03", third "time_01".
		String[] datecolumn = { "time_02", "time_03", "time_01" };

		for (int i = 0; i < timelineentry.size(); i++) {
			String content = timelineentry.get(i).data_added;
			String year = content.substring(0, 4);
			String month = content.substring(5, 7);
			String day = content.substring(8, 10);

			LogUtil.d("year", year);
			LogUtil.d("month", month);
			LogUtil.d("day", day);

			// Relies on equal dates being adjacent. A date that returns after a different one
			// counts as new, and a fourth new date ends the loop.
			if (!content.equals(currentDate)) {
				DATE_VIEW++;
				if (DATE_VIEW <= DATE_THIRD) {
					String link_htmldata = file
							.replaceAll("@TIMELINE_DIV",
									datecolumn[DATE_VIEW])
							.replaceAll(
									"@TIMELINE_HTML",
									"timeline_" + year + "-" + month + "-"
											+ day + ".html")
							.replaceAll("@TIMELINE_IMG_OFF",
									datecolumn[DATE_VIEW] + "_off.png")
							.replaceAll("@TIMELINE_IMG_ON",
									datecolumn[DATE_VIEW] + "_on.png")
							.replaceAll("@TIMELINE_DATE", content);
					link_list.add(link_htmldata);
					create_date.add(content);
					currentDate = timelineentry.get(i).data_added;
				} else {
					break;
				}
			} else {
				// The first date gets its link only from entry 0, and later entries of that date
				// add nothing.
				if (i == 0) {
					String link_htmldata = file
							.replaceAll("@TIMELINE_DIV",
									datecolumn[DATE_VIEW])
							.replaceAll(
									"@TIMELINE_HTML",
									"timeline_" + year + "-" + month + "-"
											+ day + ".html")
							.replaceAll("@TIMELINE_IMG_OFF",
									datecolumn[DATE_VIEW] + "_off.png")
							.replaceAll("@TIMELINE_IMG_ON",
									datecolumn[DATE_VIEW] + "_on.png")
							.replaceAll("@TIMELINE_DATE", content);
					create_date.add(content);
					link_list.add(link_htmldata);
				}
			}

		}

		// Sets the display order. With dates A, B, C (newest first) the output is B, A, C, whose
		// columns are time_03, time_02, time_01. With two dates it is B, A.
		if (link_list.size() == 1) {
			sb_data.append(link_list.get(0));
		} else if (link_list.size() == 2) {
			sb_data.append(link_list.get(1));
			sb_data.append(link_list.get(0));
		} else if (link_list.size() == 3) {
			sb_data.append(link_list.get(1));
			sb_data.append(link_list.get(0));
			sb_data.append(link_list.get(2));
		}

		return sb_data;
	}

}
