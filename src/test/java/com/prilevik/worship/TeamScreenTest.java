/*
 * Runs TeamScreen on several simulated devices, each a SyncServerTest.Device activity whose
 * preference names carry its device name, so the owner and the musician keep separate state in one
 * process. The first test walks a whole team round against the server from
 * SyncServerTest.pairingCode: the owner creates a team and a one-time invite, a second device
 * joins with it, the owner publishes a local plan, the musician refreshes and saves feedback, and
 * the owner restores an earlier version from the server's change log. The second test checks that
 * a malformed invite is refused in the join dialog. All the helpers act on the most recently shown
 * AlertDialog and find views by the start of their text or by their exact hint.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Team collaboration (TeamScreen over TeamTransport) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TeamScreenTest {
    /** A device's team screen, made with the arguments MainActivity.showTeam passes. */
    private static TeamScreen open(String device, String pairing, String localPlan) {
        // The device extra makes Device prefix every preference name, so each device name gets its
        // own store.
        Activity activity = Robolectric.buildActivity(SyncServerTest.Device.class,
                new Intent().putExtra("device", device)).setup().get();
        WorshipPlans plans = new WorshipPlans(activity.getSharedPreferences("worship", 0));
        // The local plan must exist before the screen is built so it can be offered for
        // publishing; null skips it.
        if (localPlan != null) plans.create(localPlan, Collections.emptyList());
        TeamScreen screen = new TeamScreen(activity, () -> pairing, plans::exportJson, null, () -> { });
        activity.setContentView(screen.view());
        // Called after the view is attached, matching the order the tests rely on before any
        // click.
        screen.onHostStart();
        return screen;
    }

    /**
     * Depth-first walk that collects every TextView, EditText fields included, in layout order, so
     * find returns the first match from the top.
     */
    private static void views(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            views(((ViewGroup) view).getChildAt(i), found);
    }

    /** The first text view (or field, by hint) in view whose text starts with start. */
    private static TextView find(View view, String start) {
        // Text is matched by prefix but the hint by exact equality, so an empty field can still be
        // found by its hint.
        List<TextView> found = new ArrayList<>();
        views(view, found);
        for (TextView text : found)
            if (text.getText().toString().startsWith(start)
                    || text.getHint() != null && text.getHint().toString().equals(start)) return text;
        // A null result reaches click, whose assertNotNull turns a missing view into a clear
        // failure.
        return null;
    }

    /**
     * Each call reads the latest dialog again, so helpers follow whichever dialog the last click
     * opened.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    private static void click(TextView view) { assertNotNull(view); view.performClick(); }

    private static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the UI work the confirm posted before the caller looks at the screen or awaits a
        // status.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void field(String hint, String value) {
        // The hint must match exactly; if no view has it, find returns null and setText throws.
        find(dialog().getWindow().getDecorView(), hint).setText(value);
    }

    /**
     * Clicks the first list row whose text contains label and fails with that label if there is
     * none.
     */
    private static void item(String label) {
        for (int i = 0; i < dialog().getListView().getCount(); i++)
            if (dialog().getListView().getItemAtPosition(i).toString().contains(label)) {
                shadowOf(dialog()).clickOnItem(i);
                return;
            }
        throw new AssertionError(label);
    }

    private static void await(TeamScreen screen, String status) throws InterruptedException {
        // Waits until some text on the screen starts with the given status, using the shared
        // polling loop.
        SyncServerTest.await(() -> find(screen.view(), status) != null);
    }

    @Test
    public void ownerInvitesAMusicianWhoGivesFeedbackOnAPublishedPlanThenRestoresAVersion()
            throws Exception {
        TeamScreen owner = open("owner", SyncServerTest.pairingCode(), "主日崇拜");
        click(find(owner.view(), "创建团队（主领）"));
        field("团队名称", "青年团契");
        field("你的姓名", "王牧师");
        confirm();
        await(owner, "团队已创建");

        click(find(owner.view(), "创建一次性邀请"));
        item("乐手");
        await(owner, "邀请已生成");
        // The invite code is read from the dialog that shows it, found by its fixed prefix.
        String invite = find(dialog().getWindow().getDecorView(), "praisevoice-invite-v1:")
                .getText().toString();

        // The musician is built without the owner's pairing, so it can only reach the team through
        // the invite.
        TeamScreen musician = open("musician", "", null);
        click(find(musician.view(), "加入团队／连接本人设备"));
        field("团队邀请或本人设备成员码", invite);
        field("你的姓名（使用邀请时填写）", "李弟兄");
        confirm();
        await(musician, "已连接团队");
        // Shows the invite's role was applied to the joined member as read-only.
        assertNotNull(find(musician.view(), "李弟兄 · 乐手／只读"));

        click(find(owner.view(), "发布本机敬拜单"));
        item("主日崇拜");
        confirm();
        await(owner, "已发布本机敬拜单");

        click(find(musician.view(), "刷新团队"));
        await(musician, "团队已刷新");
        click(find(musician.view(), "主日崇拜  ›"));
        click(find(dialog().getWindow().getDecorView(), "提交本人的排练反馈"));
        // Picks the second choice in the list; the check below expects it to be stored with status
        // "ready".
        shadowOf(dialog()).clickOnItem(1);
        field("本人的排练反馈", "副歌需要再练");
        confirm();
        await(musician, "本人的排练反馈已保存");
        // The cached workspace JSON is read from the musician's own team_workspace_v1 preferences
        // to check that the feedback points at the first shared plan.
        JSONObject cache = new JSONObject(musician.view().getContext()
                .getSharedPreferences("team_workspace_v1", 0).getString("cache", ""));
        JSONObject feedback = cache.getJSONArray("feedback").getJSONObject(0);
        assertEquals(cache.getJSONObject("state").getJSONArray("plans").getJSONObject(0)
                .getString("id"), feedback.getString("plan_id"));
        assertEquals("ready", feedback.getString("status"));

        click(find(owner.view(), "修改记录与版本"));
        // The change log loads from the server, so the test waits for this dialog title before
        // reading the list.
        SyncServerTest.await(() -> "服务器修改记录".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        StringBuilder events = new StringBuilder();
        for (int i = 0; i < dialog().getListView().getCount(); i++)
            events.append(dialog().getListView().getItemAtPosition(i)).append('\n');
        for (String action : new String[] {"加入团队", "更新流程", "更新本人反馈"})
            assertTrue(events.toString(), events.toString().contains(action));
        // Choosing the team-creation entry and confirming restores that state as a new version:
        // the screen must then show zero shared plans and version 2.
        item("创建团队");
        confirm();
        await(owner, "已恢复为新的共享流程版本");
        assertNotNull(find(owner.view(), "共享敬拜单 · 0"));
        assertNotNull(find(owner.view(), "王牧师 · 主领／管理员 · 流程版本 2"));
    }

    @Test
    public void aMalformedInviteIsRefusedWhereItWasEntered() throws Exception {
        TeamScreen stranger = open("stranger", "", null);
        click(find(stranger.view(), "加入团队／连接本人设备"));
        field("团队邀请或本人设备成员码", "praisevoice-invite-v1:eyJzZXJ2ZXIiOiJodHRwczovL2xvY2FsaG9zdCJ9");
        field("你的姓名（使用邀请时填写）", "访客");
        confirm();
        // Here the error is the dialog's message, and the join button still being shown at the
        // next line proves nothing was connected.
        assertEquals("团队邀请或成员码格式不正确，请复制完整内容", shadowOf(dialog()).getMessage().toString());
        assertNotNull(find(stranger.view(), "加入团队／连接本人设备"));
    }
}
