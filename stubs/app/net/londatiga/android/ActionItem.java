// Stand-in for the QuickAction library's ActionItem (net.londatiga.android): an id and a title.
package net.londatiga.android;

public class ActionItem {

	final int actionId;
	final String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}
}
