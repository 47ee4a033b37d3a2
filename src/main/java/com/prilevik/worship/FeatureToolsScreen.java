/*
 * Builds a scrollable menu of eight practice and library tools, with a header holding a close
 * button and a title above a list of tappable cards. Each card shows a translated title and
 * description. Tapping a card passes its untranslated id string to the Open callback, and the
 * close button runs the supplied Runnable. All views are built once in the constructor and exposed
 * through view(), and the screen keeps no other state.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class FeatureToolsScreen {
  /**
   * Receives the first column of a feature row, such as "matching" or "chords", never the
   * translated title.
   */
  interface Open { void open(String target); }

  private final LinearLayout root;

  /**
   * Looks texts up under the fixed owner "FeatureToolsScreen". The resource name hashes the owner
   * and the text together, so renaming this owner or editing a source string loses its
   * translation, and I18n.t then returns the source text unchanged.
   */
  private static String tr(String text) {
    return I18n.t("FeatureToolsScreen", text);
  }

  FeatureToolsScreen(Activity activity, Open opener, Runnable close) {
    root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xff0c1213);
    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 4), Ui.dp(activity, 16), 0);
    header.addView(Ui.iconButton(activity, "close", 0xfff4eddb, 22, tr("\u5173\u95ed\u66f2\u76ee\u4e0e\u7ec3\u4e60\u5de5\u5177"), close),
      new LinearLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)));
    TextView title = Ui.text(activity, tr("\u66f2\u76ee\u4e0e\u7ec3\u4e60\u5de5\u5177"), 23, 0xfff4eddb);
    Ui.bold(title);
    header.addView(title);
    root.addView(header);

    ScrollView scroller = new ScrollView(activity);
    // Height 0 with weight 1 lets the scroller take all the vertical space left under the header.
    root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 12), Ui.dp(activity, 18), Ui.dp(activity, 22));
    scroller.addView(list, new FrameLayout.LayoutParams(-1, -2));

    // Each row is {id, title, description}. Only the title and description go through tr, so the
    // id must stay stable for the opener.
    String[][] features = {
      {"matching", "\u97f3\u6e90\u81ea\u52a8\u5339\u914d", "\u626b\u63cf\u672c\u5730\u97f3\u9891\uff0c\u5bf9\u5e94\u8bd7\u6b4c\u7f16\u53f7\u4e0e\u6b4c\u540d\uff1b\u786e\u8ba4\u5019\u9009\u5e76\u5904\u7406\u6b67\u4e49"},
      {"versions", "\u540c\u6b4c\u7248\u672c\u6574\u7406", "\u96c6\u4e2d\u67e5\u770b\u539f\u5531\u3001\u4f34\u594f\u3001\u73b0\u573a\u7248\u4e0e\u5b98\u65b9\u6765\u6e90"},
      {"audio", "\u97f3\u91cf\u5747\u8861\u4e0e\u4ea4\u53c9\u6de1\u5316", "\u8c03\u6574\u5b9e\u65f6\u97f3\u91cf\u8870\u51cf\u548c\u81ea\u7136\u66f2\u5c3e\u7684\u5e73\u6ed1\u8854\u63a5"},
      {"chords", "\u548c\u5f26\u8c31\u4e0e\u53d8\u8c03\u5939", "\u5bfc\u5165\u548c\u5f26\u6587\u672c\uff0c\u6309\u76ee\u6807\u8c03\u6027\u53ca\u53d8\u8c03\u5939\u8ba1\u7b97\u6307\u578b"},
      {"pedal", "\u811a\u8e0f\u4e0e\u7ffb\u9875\u6309\u952e", "\u914d\u7f6e\u84dd\u7259\u811a\u8e0f\u3001\u952e\u76d8\u6216\u9065\u63a7\u5668\u7684\u6b4c\u8c31\u4e0e\u6b4c\u8bcd\u7ffb\u9875\u952e"},
      {"multitrack", "\u591a\u58f0\u90e8\u7ec3\u4e60", "\u5bfc\u5165\u72ec\u7acb\u58f0\u90e8\uff0c\u7edf\u4e00\u64ad\u653e\u3001\u72ec\u542c\u3001\u9759\u97f3\u53ca\u8c03\u6574\u97f3\u91cf"},
      {"team", "\u56e2\u961f\u534f\u4f5c", "\u5171\u4eab\u656c\u62dc\u6d41\u7a0b\u3001\u6210\u5458\u6743\u9650\u3001\u4fee\u6539\u8bb0\u5f55\u4e0e\u4e2a\u4eba\u6392\u7ec3\u53cd\u9988"},
      {"widget", "\u684c\u9762\u64ad\u653e\u5c0f\u7ec4\u4ef6", "\u4ece\u624b\u673a\u684c\u9762\u64ad\u653e\u3001\u5207\u6b4c\u5e76\u6253\u5f00\u5e38\u7528\u6b4c\u5355"}
    };
    for (String[] feature : features) {
      LinearLayout item = new LinearLayout(activity);
      item.setOrientation(LinearLayout.VERTICAL);
      item.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 14), Ui.dp(activity, 16), Ui.dp(activity, 14));
      Ui.ripple(item, 0xff182122, 16);
      TextView itemTitle = Ui.text(activity, tr(feature[1]), 18, 0xfff4eddb);
      Ui.bold(itemTitle);
      item.addView(itemTitle);
      TextView description = Ui.text(activity, tr(feature[2]), 13, 0xffa9b1a9);
      description.setLineSpacing(Ui.dp(activity, 3), 1);
      LinearLayout.LayoutParams body = new LinearLayout.LayoutParams(-1, -2);
      body.topMargin = Ui.dp(activity, 6);
      item.addView(description, body);
      // Prefix and title are translated separately and joined with no space, so the spoken label
      // always puts the prefix first.
      item.setContentDescription(tr("\u6253\u5f00") + tr(feature[1]));
      // The lambda captures this row's array, so each card opens its own id.
      Ui.clickable(item, () -> opener.open(feature[0]));
      LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2);
      itemParams.bottomMargin = Ui.dp(activity, 9);
      list.addView(item, itemParams);
    }
  }

  View view() { return root; }

  void close() {}
}
