package com.prilevik.worship;

import static com.prilevik.worship.AppHarness.click;
import static com.prilevik.worship.AppHarness.description;
import static com.prilevik.worship.AppHarness.find;
import static com.prilevik.worship.AppHarness.idle;
import static com.prilevik.worship.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Worship plans: building a plan (J46), its team roster and the live service mode (J47). */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    @Test
    public void createEditMoveAndRemoveStepsThenBuildAPlanFromAPlaylist() throws Exception {
        SharedPreferences store = store();
        store.edit().putString("personal_playlists_v1", new JSONArray().put(new JSONObject().put("id", "p1")
                .put("name", "圣诞夜").put("trackIds", new JSONArray().put("silent-night-zh").put("gone-song"))
                .put("pitches", new JSONObject())).toString()).commit();
        MainActivity activity = AppHarness.launch();
        click(activity, "我的");
        click(activity, "主日敬拜单");
        click(activity, "新建敬拜单");
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        field(name, "敬拜单名称").setText("主日崇拜");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A reading with its passage, then a song picked by search.
        click(activity, "添加环节");
        choose(1);
        AlertDialog step = ShadowAlertDialog.getLatestAlertDialog();
        field(step, "标题").setText("宣召");
        field(step, "经文、祷告或提示").setText("诗篇 95:1-7");
        press(step);
        click(activity, "添加环节");
        choose(0);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        field(picker, "搜索要加入的诗歌").setText("Crown");
        ListView list = (ListView) find(picker.getWindow().getDecorView(), v -> v instanceof ListView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        idle();
        click(activity, "编辑 Crown Him with Many Crowns");
        AlertDialog song = ShadowAlertDialog.getLatestAlertDialog();
        field(song, "调号").setText("D");
        press(song);
        assertNotNull(find(activity, v -> "Hymn Choir · 调号 D".equals(text(v))));
        click(activity, "Crown Him with Many Crowns的环节选项");
        menu("上移");
        click(activity, "宣召的环节选项");
        menu("移除此环节");
        press(ShadowAlertDialog.getLatestAlertDialog());
        WorshipPlans.Plan plan = new WorshipPlans(store).all().get(0);
        assertEquals("主日崇拜", plan.name());
        assertEquals(1, plan.items().size());
        assertEquals("crown-him", plan.items().get(0).trackId);
        assertEquals("D", plan.items().get(0).key);

        // From a playlist: its name and its songs in order, a missing one kept as a reference.
        click(activity, "返回敬拜单列表");
        click(activity, "从歌单建立");
        choose(0);
        name = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("圣诞夜", field(name, "敬拜单名称").getText().toString());
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<WorshipPlans.Item> items = new WorshipPlans(store).all().get(1).items();
        assertEquals("silent-night-zh", items.get(0).trackId);
        assertEquals("gone-song", items.get(1).trackId);
        assertNotNull(find(activity, v -> "录音待匹配".equals(text(v))));
    }

    @Test
    public void teamRosterAndLiveModePlaysTheCueAtItsPitch() throws Exception {
        SharedPreferences store = store();
        store.edit().putString("worship_plans_v1", new JSONArray().put(new JSONObject().put("id", "plan1")
                .put("name", "主日崇拜").put("items", new JSONArray()
                        .put(new JSONObject().put("id", "a").put("type", "song").put("trackId", "crown-him")
                                .put("title", "Crown Him").put("key", "D").put("semitones", 2))
                        .put(new JSONObject().put("id", "b").put("type", "prayer").put("title", "祷告")
                                .put("cue", "为教会祷告")))).toString()).commit();
        MainActivity activity = AppHarness.launch();
        click(activity, "我的");
        click(activity, "主日敬拜单");
        click(activity, "打开敬拜单 主日崇拜");
        click(activity, "团队排练分工");
        click(activity, "添加同工");
        AlertDialog member = ShadowAlertDialog.getLatestAlertDialog();
        field(member, "同工姓名").setText("小林");
        field(member, "角色／声部／乐器").setText("领唱");
        tap(member, "负责环节：通用分工（未指定环节）");
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        press(ShadowAlertDialog.getLatestAlertDialog());
        tap(member, "确认状态：待确认");
        choose(1);
        member.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(activity, "排练备注");
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        field(note, "排练时间、地点与整体备注").setText("周六 19:00 副堂");
        press(note);
        assertNotNull(find(activity, v -> "1 位同工 · 1 已确认 · 0 待确认".equals(text(v))));
        assertNotNull(find(activity, v -> "已确认 · 1. Crown Him with Many Crowns".equals(text(v))));
        WorshipPlans.Plan plan = new WorshipPlans(store).all().get(0);
        assertEquals("周六 19:00 副堂", plan.rehearsalNote());
        WorshipPlans.Member saved = plan.team().get(0);
        assertEquals(List.of("a"), saved.itemIds);
        assertEquals(WorshipPlans.Confirmation.CONFIRMED, saved.confirmation);

        // Live: the song plays as a service cue at its planned pitch; the assigned member is listed.
        click(activity, "返回敬拜单");
        click(activity, "开始现场模式");
        assertNotNull(find(activity, v -> "小林 · 领唱（已确认）".equals(text(v))));
        click(activity, "播放本环节");
        PlaybackModel observer = new PlaybackModel(activity, () -> { });
        observer.start();
        idle(500);
        assertEquals("crown-him", observer.currentTrackId());
        assertTrue(observer.isPlaying());
        assertEquals(2, observer.pitchSemitones());
        click(activity, "下一环节");
        idle();
        assertFalse(observer.isPlaying());
        assertNotNull(find(activity, v -> "为教会祷告".equals(text(v))));
        click(activity, "结束现场模式");
        assertNotNull(find(activity, v -> "开始现场模式".equals(text(v))));
        observer.close();
    }

    private static SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("worship", 0);
    }

    private static EditText field(AlertDialog dialog, String caption) {
        return (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText
                && (caption.equals(description(v)) || caption.equals(String.valueOf(((EditText) v).getHint()))));
    }

    private static void tap(AlertDialog dialog, String name) {
        View view = find(dialog.getWindow().getDecorView(), v -> name.equals(text(v)));
        assertNotNull(name, view);
        view.performClick();
        idle();
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void choose(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static void menu(String title) {
        Menu items = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < items.size(); i++)
            if (title.equals(String.valueOf(items.getItem(i).getTitle()))) {
                ((MenuBuilder) items).performItemAction(items.getItem(i), 0);
                idle();
                return;
            }
        throw new AssertionError("no menu item " + title);
    }
}
