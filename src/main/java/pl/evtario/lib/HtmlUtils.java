/*
 * Rewrites HTML strings with regex replacements before display: embedded iframe and object players
 * become links with a "youtube:" scheme that carry the original src, and prepareHtml also forces
 * 100% widths.
 */
package pl.evtario.lib;

public class HtmlUtils {

	/**
	 * @return Some replaces for html e.g. <iframe> to <a> tag
	 */
	public static String prepareHtml(String html) {
		// Every quoted width value, on any tag, becomes 100%.
		html = html.replaceAll(
				"width=\".*?\"",
				"width=\"100%\"");

		html = html.replaceAll(
				"<img ",
				"<img width=\"100%\" ");

		// $1 is the first src value after "<iframe"; the non-greedy match ends at the first ">"
		// after it.
		html = html.replaceAll(
				"<iframe[\\S\\s]*?src=\"(.*?)\"[\\S\\s]*?>",
				"<br/><div style=\"background:#000000;text-align:center;\"><br/><br/><a href=\"youtube:$1\" ><img src=\"file:///android_asset/video_play.png\"/></a><br/><br/><br/></div>");

		html = html.replaceAll(
				"<object[\\S\\s]*?src=\"(.*?)\"[\\S\\s]*?</object>",
				"<br/><div style=\"background:#000000;text-align:center;\"><br/><br/><a href=\"youtube:$1\" ><img src=\"file:///android_asset/video_play.png\"/></a><br/><br/><br/></div>");

		return html;
	}

	/**
	 * @return Some replaces for html e.g. <iframe> to <a> tag for TextBoxes
	 */
	public static String prepareHtmlForTextBox(String html) {
		html = html.replaceAll(
				"<iframe[\\S\\s]*?src=\"(.*?)\"[\\S\\s]*?>",
				"<br/><div style=\"background:#000000;text-align:center;\"><br/><br/><a href=\"youtube:$1\" ><img src=\"file:///android_asset/video_play.png\"/></a><br/><br/><br/></div>");

		// Unlike prepareHtml, an object matches only when it contains a closing embed tag, and it
		// becomes a plain text link.
		html = html.replaceAll(
				"<object[\\S\\s]*?src=\"(.*?)\"[\\S\\s]*?</embed>[\\S\\s]*?</object>",
				"<br/><a href=\"youtube:$1\" >Obejrzyj na YouTube.</a><br/>");

		return html;
	}
}
