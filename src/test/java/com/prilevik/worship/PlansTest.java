/*
 * Robolectric tests build and edit worship plans through the UI, then read the results back
 * through WorshipPlans from the "worship" SharedPreferences. Each test first seeds that store with
 * JSON, either a personal playlist or a finished plan. It then opens the plans screen via open and
 * drives the dialogs with ContentTest's helpers. The second test attaches its own PlaybackModel to
 * watch what live mode plays and closes it at the end.
 */
package com.prilevik.worship;

import static com.prilevik.worship.AppHarness.click;
import static com.prilevik.worship.AppHarness.find;
import static com.prilevik.worship.AppHarness.idle;
import static com.prilevik.worship.AppHarness.named;
import static com.prilevik.worship.AppHarness.text;
import static com.prilevik.worship.ContentTest.choose;
import static com.prilevik.worship.ContentTest.dialog;
import static com.prilevik.worship.ContentTest.field;
import static com.prilevik.worship.ContentTest.menu;
import static com.prilevik.worship.ContentTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.ListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Worship plans: building a plan (J46), its team roster and the live service mode (J47). */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    /**
     * Every edit dialog here is confirmed with its positive button.
     */
    private static final int SAVE = AlertDialog.BUTTON_POSITIVE;
    /**
     * The app reads this same preferences file, so seeded JSON reaches the screens and saved plans
     * can be read back here.
     */
    private final SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("worship", 0);

    @Test
    public void createEditMoveAndRemoveStepsThenBuildAPlanFromAPlaylist() throws Exception {
        // The playlist holds one known track and one id, "gone-song", that matches no song.
        store.edit().putString("personal_playlists_v1", new JSONArray().put(new JSONObject().put("id", "p1")
                .put("name", "圣诞夜").put("trackIds", new JSONArray().put("silent-night-zh").put("gone-song"))
                .put("pitches", new JSONObject())).toString()).commit();
        MainActivity activity = open("新建敬拜单");
        field(dialog(), "敬拜单名称").setText("主日崇拜");
        press(dialog(), SAVE);
        // A reading with its passage, then a song found by search.
        click(activity, "添加环节");
        // choose(1) picks the step type that opens the title and passage form.
        choose(1);
        field(dialog(), "标题").setText("宣召");
        field(dialog(), "经文、祷告或提示").setText("诗篇 95:1-7");
        press(dialog(), SAVE);
        click(activity, "添加环节");
        choose(0);
        AlertDialog picker = dialog();
        field(picker, "搜索要加入的诗歌").setText("Crown");
        ListView songs = (ListView) find(picker.getWindow().getDecorView(), v -> v instanceof ListView);
        // "Crown" must match exactly one song, so the first row is the intended one.
        assertEquals(1, songs.getAdapter().getCount());
        songs.performItemClick(null, 0, 0);
        idle();
        click(activity, "编辑 Crown Him with Many Crowns");
        field(dialog(), "调号").setText("D");
        press(dialog(), SAVE);
        // Moving the song up places it before 宣召, which is then removed, leaving the song as the
        // only step.
        click(activity, "Crown Him with Many Crowns的环节选项");
        menu("上移");
        click(activity, "宣召的环节选项");
        menu("移除此环节");
        press(dialog(), SAVE);
        WorshipPlans.Plan plan = new WorshipPlans(store).all().get(0);
        assertEquals("主日崇拜", plan.name());
        assertEquals(1, plan.items().size());
        // Track id and key are joined so one assertion checks both.
        assertEquals("crown-him D", plan.items().get(0).trackId + " " + plan.items().get(0).key);

        // From a playlist: its name and songs in order, a missing one kept as a reference.
        click(activity, "返回敬拜单列表");
        click(activity, "从歌单建立");
        choose(0);
        assertEquals("圣诞夜", field(dialog(), "敬拜单名称").getText().toString());
        press(dialog(), SAVE);
        // The playlist-based plan is stored after the first one, at index 1.
        List<WorshipPlans.Item> items = new WorshipPlans(store).all().get(1).items();
        assertEquals("silent-night-zh gone-song", items.get(0).trackId + " " + items.get(1).trackId);
        // The unknown track is kept as a step and labelled as awaiting a recording.
        named(activity, "录音待匹配");
    }

    @Test
    public void teamRosterAndLiveModePlaysTheCueAtItsPitch() throws Exception {
        // The seeded plan has song step "a" raised 2 semitones and prayer step "b" with a cue.
        store.edit().putString("worship_plans_v1", new JSONArray().put(new JSONObject().put("id", "plan1")
                .put("name", "主日崇拜").put("items", new JSONArray()
                        .put(new JSONObject().put("id", "a").put("type", "song").put("trackId", "crown-him").put("semitones", 2))
                        .put(new JSONObject().put("id", "b").put("type", "prayer").put("cue", "为教会祷告")))).toString()).commit();
        MainActivity activity = open("打开敬拜单 主日崇拜");
        click(activity, "团队排练分工");
        click(activity, "添加同工");
        AlertDialog member = dialog();
        field(member, "同工姓名").setText("小林");
        field(member, "角色／声部／乐器").setText("领唱");
        // The step chooser opens as its own dialog; picking its first entry assigns step "a" to
        // the member, as asserted below.
        tap(member, "负责环节：通用分工（未指定环节）");
        dialog().getListView().performItemClick(null, 0, 0);
        press(dialog(), SAVE);
        // choose(1) sets the status to confirmed, which the stored confirmation below checks.
        tap(member, "确认状态：待确认");
        choose(1);
        press(member, SAVE);
        click(activity, "排练备注");
        field(dialog(), "排练时间、地点与整体备注").setText("周六 19:00 副堂");
        press(dialog(), SAVE);
        named(activity, "1 位同工 · 1 已确认 · 0 待确认");
        named(activity, "已确认 · 1. Crown Him with Many Crowns");
        WorshipPlans.Plan plan = new WorshipPlans(store).all().get(0);
        assertEquals("周六 19:00 副堂", plan.rehearsalNote());
        assertEquals(List.of("a"), plan.team().get(0).itemIds);
        assertEquals(WorshipPlans.Confirmation.CONFIRMED, plan.team().get(0).confirmation);

        // Live: the song plays as a service cue at its planned pitch; the member on duty is listed.
        click(activity, "返回敬拜单");
        click(activity, "开始现场模式");
        named(activity, "小林 · 领唱（已确认）");
        click(activity, "播放本环节");
        // A separate PlaybackModel with a no-op callback observes the shared playback state once
        // started.
        PlaybackModel observer = new PlaybackModel(activity, () -> { });
        observer.start();
        // Half a second lets the cue begin before its track, state and pitch are read.
        idle(500);
        assertEquals("crown-him", observer.currentTrackId());
        assertTrue(observer.isPlaying());
        assertEquals(2, observer.pitchSemitones());
        click(activity, "下一环节");
        // Moving on to the prayer step stops playback.
        assertFalse(observer.isPlaying());
        named(activity, "为教会祷告");
        click(activity, "结束现场模式");
        named(activity, "开始现场模式");
        observer.close();
    }

    private static MainActivity open(String action) {
        MainActivity activity = AppHarness.launch();
        click(activity, "我的");
        click(activity, "主日敬拜单");
        click(activity, action);
        return activity;
    }

    private static void tap(AlertDialog dialog, String name) {
        // The dialog row is found by its exact text, and idling lets any dialog it opens appear
        // before the test continues.
        find(dialog.getWindow().getDecorView(), v -> name.equals(text(v))).performClick();
        idle();
    }
}
