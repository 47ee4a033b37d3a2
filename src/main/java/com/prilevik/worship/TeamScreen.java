/*
 * Builds and drives a team-collaboration screen that lets this device create, join, view and edit
 * a shared worship workspace on a team server, while keeping the member credential and the last
 * server state in private SharedPreferences. Every network action goes through run(), which marks
 * the screen busy, performs one Operation on a single worker thread, then posts a Reply back to
 * the main thread where apply() updates code and team and render() rebuilds the whole body.
 * Request ids, claims, drafts and rotation markers are committed before the matching request, so a
 * retry or conflict can reuse or recover them. A self-rescheduling poll refreshes state every
 * minute while the host is started.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TeamScreen {
	/**
	 * Preferences file for this screen only; it holds member_code, cache, draft, owner_team_id,
	 * the last_invite_* keys and the pending_* and rotation_pending markers read and written
	 * below.
	 */
	private static final String PREFS = "team_workspace_v1";
	private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
	private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

	/**
	 * Supplies the private sync pairing string that Code.privateOwner turns into an owner code
	 * when creating or recovering a team.
	 */
	interface CodeSource {
		String get();
	}

	/**
	 * Supplies this device's own plans; publishDialog copies the result before offering it for
	 * publishing.
	 */
	interface PlanSource {
		JSONArray get();
	}

	/**
	 * Optional hook that receives shared plans for a local import; when it is null, planDialog
	 * shows no import button.
	 */
	interface ImportPlans {
		void accept(JSONArray plans);
	}

	/**
	 * Result handed from the worker thread to the main thread. apply() adopts code only when it is
	 * non-null and value only when it contains "state"; secret, expires and message are filled
	 * only by the invite flow.
	 */
	private static final class Reply {
		TeamTransport.Code code;
		JSONObject value;
		boolean conflict;
		/**
		 * Defaults to true so that replies that never write preferences, such as history or
		 * invite, do not raise persistenceFailed.
		 */
		boolean persisted = true;
		String secret;
		long expires;
		String message;
	}

	private interface Operation {
		Reply run() throws Exception;
	}

	private interface Success {
		void accept(Reply reply);
	}

	private final Activity activity;
	private final SharedPreferences prefs;
	private final CodeSource privatePairing;
	private final PlanSource localPlans;
	private final ImportPlans importPlans;
	/**
	 * One thread, so worker operations never overlap; together with the busy flag, at most one
	 * team request is in flight at a time.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final LinearLayout root;
	private final LinearLayout body;
	/**
	 * Starts true so the constructor's render and any early dialog work before onHostStart is
	 * called.
	 */
	private boolean active = true;
	private boolean closed;
	/**
	 * Set by run() and cleared on the main thread when the operation ends; while set, buttons
	 * render disabled, polling skips and handleBack refuses to leave.
	 */
	private boolean busy;
	private boolean persistenceFailed;
	private String status = "";
	private TeamTransport.Code code;
	private JSONObject team;
	private AlertDialog dialog;
	/**
	 * Background refresh loop. It always reposts itself after 60 seconds while the screen is open
	 * and active, even when it skips a refresh because an operation is running, a dialog is open
	 * or no code exists. Only removeCallbacks in onHostStop or close ends it.
	 */
	private final Runnable poll = new Runnable() {
		public void run() {
			if (closed || !active) return;
			// Passes false so the refresh sets no working status and the visible status text stays
			// as it was until the result arrives.
			if (!busy && dialog == null && code != null) refreshRemote(false);
			main.postDelayed(this, 60_000);
		}
	};

	TeamScreen(Activity activity, CodeSource privatePairing, PlanSource localPlans, Runnable close) {
		this(activity, privatePairing, localPlans, null, close);
	}

	TeamScreen(
		Activity activity, CodeSource privatePairing, PlanSource localPlans,
		ImportPlans importPlans, Runnable close
	) {
		this.activity = activity;
		this.privatePairing = privatePairing;
		this.localPlans = localPlans;
		this.importPlans = importPlans;
		prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		// Restores the saved connection. The cache is read only when a code parsed, so team is
		// never set without code. If the cache fails to parse after the code succeeded, code stays
		// set and team stays null, which makes render offer reconnect.
		try {
			String saved = prefs.getString("member_code", "");
			if (!saved.isEmpty()) code = TeamTransport.Code.parse(saved);
			String cache = prefs.getString("cache", "");
			if (code != null && !cache.isEmpty())
				team = TeamData.read(new JSONObject(cache));
		} catch (IOException | JSONException broken) {
			status = tr("本机团队缓存不可用，请重新连接；本地敬拜单没有改变。");
		}

		// Fixed header with a close button and title above a scrolling body; only body is rebuilt
		// by render().
		root = column();
		root.setBackgroundColor(0xff0c1213);
		LinearLayout header = new LinearLayout(activity);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(dp(8), dp(4), dp(16), dp(4));
		View back = Ui.iconButton(activity, "close", 0xfff4eddb, 22, tr("关闭团队协作"), close);
		header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(50)));
		TextView title = text(tr("团队协作"), 25, 0xfff4eddb);
		Ui.bold(title);
		header.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
		root.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));

		ScrollView scroller = new ScrollView(activity);
		scroller.setFillViewport(true);
		body = column();
		body.setPadding(dp(18), dp(10), dp(18), dp(28));
		scroller.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
		root.addView(scroller, new LinearLayout.LayoutParams(MATCH, 0, 1));
		render();
	}

	View view() { return root; }

	/**
	 * Removing any queued poll first keeps repeated starts from running two poll loops; the first
	 * refresh comes half a second after start.
	 */
	void onHostStart() {
		if (closed) return;
		active = true;
		main.removeCallbacks(poll);
		main.postDelayed(poll, 500);
	}

	/**
	 * Stops polling and closes any dialog. An operation already on the worker still finishes and
	 * its result is still applied, because run() checks only closed; reveal() then shows nothing
	 * while inactive.
	 */
	void onHostStop() {
		active = false;
		main.removeCallbacks(poll);
		dismiss();
	}

	/**
	 * Returns true when the back press was consumed: it first closes an open dialog, and while
	 * busy it keeps the screen open and shows a wait message.
	 */
	boolean handleBack() {
		if (dialog != null) {
			dismiss();
			return true;
		}
		if (busy) {
			toast(tr("正在完成团队操作，请稍候。"));
			return true;
		}
		return false;
	}

	/**
	 * Idempotent teardown. Clearing every queued message drops the poll and any posted results;
	 * anything the worker posts later returns early on the closed check, and shutdown lets the
	 * current task finish without taking new ones.
	 */
	void close() {
		if (closed) return;
		closed = true;
		active = false;
		dismiss();
		main.removeCallbacksAndMessages(null);
		worker.shutdown();
	}

	/**
	 * Rebuilds the body from code, team, busy, status and preferences, with three layouts: no code
	 * (create or join), code without loaded team (refresh, reconnect, disconnect), and the full
	 * team view.
	 */
	private void render() {
		if (closed) return;
		body.removeAllViews();
		add(text(tr("共享敬拜流程 · 独立成员权限"), 13, 0xffdec18f), 4);
		add(text(tr("主领管理邀请，编辑者发布流程，乐手只读共享流程并提交本人的排练反馈。共享数据与私人收藏、歌单和设备配对分开。"), 14, 0xffa9b1a9), 9);
		// While busy the status line shows a connecting message in place of status;
		// persistenceFailed switches it to the warning colour.
		add(text(busy ? tr("正在连接团队服务器…") : status, 14,
			persistenceFailed ? 0xffdec18f : 0xffa9b1a9), 12);

		if (code == null) {
			add(button(tr("创建团队（主领）"), tr("创建团队协作空间"), this::createDialog), 18);
			add(button(tr("加入团队／连接本人设备"), tr("输入团队邀请或成员码"), this::connectDialog), 10);
			// Recovery is offered only when createDialog earlier saved owner_team_id on this
			// device.
			if (!prefs.getString("owner_team_id", "").isEmpty())
				add(button(tr("找回主领连接"), tr("使用原私人配对找回本机创建的团队"), this::recoverOwner), 10);
			add(text(tr("创建团队需先在「手机与平板同步」配置自己的服务器。其他成员只需团队邀请，不需要也不应取得主领的私人同步配对码。服务器需升级至0.12或更高。"), 13, 0xffa9b1a9), 16);
			return;
		}

		if (team != null) {
			TextView name = text(team.optString("name"), 27, 0xfff4eddb);
			Ui.bold(name);
			add(name, 18);
			JSONObject me = team.optJSONObject("me");
			add(text(me.optString("name") + " · " + roleLabel(me.optString("role")) +
				tr(" · 流程版本 ") + team.optLong("revision"), 14, 0xffdec18f), 6);
		}
		add(text(code.server, 12, 0xffa9b1a9), 6);
		add(button(tr("刷新团队"), tr("刷新团队共享数据"), () -> refreshRemote(true)), 12);

		if (team == null) {
			add(button(tr("重新连接"), tr("重新输入团队邀请或成员码"), this::connectDialog), 8);
			if (!prefs.getString("owner_team_id", "").isEmpty())
				add(button(tr("找回主领连接"), tr("使用原私人配对找回本机创建的团队"),
					this::recoverOwner), 8);
			add(button(tr("断开此设备"), tr("断开本机团队连接"), this::disconnectDialog), 8);
			return;
		}

		add(text(tr("显示最近一次服务器资料；权限以服务器当前授权为准。团队内所有成员均可查看完整流程与分工。"), 12, 0xffa9b1a9), 7);
		// Edit rights come from the role in the last cached state, so buttons can lag behind a
		// role change until the next refresh; the server decides what each request may do.
		if (canEdit()) add(button(tr("发布本机敬拜单"), tr("选择本机敬拜单发布到团队"), this::publishDialog), 12);
		if (hasDraft() && canEdit())
			add(button(tr("查看未发布草稿"), tr("查看保留的团队流程草稿"), this::draftDialog), 8);

		JSONArray plans = plans();
		add(section(tr("共享敬拜单 · ") + plans.length()), 20);
		if (plans.length() == 0)
			add(text(tr("还没有共享流程。主领或编辑者可以从本机敬拜单发布一份。"), 14, 0xffa9b1a9), 8);
		// Each button's lambda captures its own plan object, and entries that are not objects are
		// skipped.
		for (int index = 0; index < plans.length(); index++) {
			JSONObject plan = plans.optJSONObject(index);
			if (plan == null) continue;
			String planName = plan.optString("name");
			add(button(planName + "  ›", tr("查看团队敬拜单 ") + planName,
				() -> planDialog(plan)), 8);
		}

		add(section(tr("成员与记录")), 22);
		add(button(tr("成员与权限"), tr("查看团队成员与权限"), this::membersDialog), 8);
		if (isOwner()) {
			add(button(tr("创建一次性邀请"), tr("创建有期限的团队邀请"), this::inviteDialog), 8);
			// The saved invite is shown only while it is unexpired in unix seconds, for this same
			// team, and non-empty. For example, with expires 5000 and now 4000 it shows; once now
			// reaches 5000 it disappears.
			if (prefs.getLong("last_invite_expires", 0) > System.currentTimeMillis() / 1000 &&
				team.optString("teamId").equals(prefs.getString("last_invite_team_id", "")) &&
				!prefs.getString("last_invite_code", "").isEmpty())
				add(button(tr("查看最近生成的邀请"), tr("查看本机保存的最近一次团队邀请"), () ->
					reveal(tr("最近生成的团队邀请"), tr("有效至 ") +
						date(prefs.getLong("last_invite_expires", 0)) +
						tr("。如已使用或撤销，服务器会拒绝加入。"),
						prefs.getString("last_invite_code", ""))), 8);
			add(button(tr("管理已有邀请"), tr("查看或撤销团队邀请"), this::invitesDialog), 8);
		}
		add(button(tr("修改记录与版本"), tr("查看团队修改记录与流程版本"), this::history), 8);
		add(button(tr("本人设备成员码"), tr("显示本人设备的团队成员码"), this::memberCode), 8);
		add(button(tr("更新本人凭据"), tr("轮换本人成员凭据"), this::rotateDialog), 8);
		if (isOwner())
			add(button(tr("找回主领连接"), tr("使用原私人配对找回团队主领连接"), this::recoverOwner), 8);
		add(button(tr("断开此设备"), tr("断开本机团队连接"), this::disconnectDialog), 8);
		add(text(tr("断开本机不会撤销成员权限。离队或遗失设备时，请主领撤销该成员；本人设备码与邀请都应妥善保管。"), 12, 0xffa9b1a9), 13);
		// rotation_pending is cleared only by saved(), so it remains after a rotation whose
		// request failed or whose reply never arrived.
		if (prefs.getBoolean("rotation_pending", false))
			add(text(tr("上次凭据更新未确认完成。旧码失效时，主领可用原私人配对找回连接；其他成员请联系主领重新邀请。"), 13, 0xffdec18f), 10);
	}

	/**
	 * Team creation needs an owner code derived from the private pairing; if that is rejected,
	 * only a message is shown and no form opens.
	 */
	private void createDialog() {
		if (busy) return;
		String pairing = privatePairing.get();
		TeamTransport.Code owner;
		try {
			owner = TeamTransport.Code.privateOwner(pairing);
		} catch (IOException rejected) {
			message(tr("先配置服务器"),
				tr("请先在「手机与平板同步」配置自己的服务器配对码，再创建团队。"));
			return;
		}
		LinearLayout form = form();
		EditText teamName = field(form, tr("团队名称"), 80, false);
		EditText myName = field(form, tr("你的姓名"), 60, false);
		show(new AlertDialog.Builder(activity).setTitle(tr("创建团队")).setView(form)
			.setNegativeButton(tr("取消"), null)
			.setPositiveButton(tr("创建"), (item, which) -> {
				String name = teamName.getText().toString().trim();
				String member = myName.getText().toString().trim();
				if (name.isEmpty() || member.isEmpty()) {
					toast(tr("请输入团队名称和姓名"));
					return;
				}
				// Reuses the stored request id only when the team name matches the last attempt,
				// so a retry after a lost reply sends the same requestId. For example, a failed
				// attempt named "A" followed by "A" again reuses the id, while "B" gets a fresh
				// UUID.
				String savedRequest = prefs.getString("pending_create_name", "");
				String requestText = savedRequest.equals(name)
					? prefs.getString("pending_create", "") : "";
				final String request = requestText.isEmpty() ? UUID.randomUUID().toString() : requestText;
				run(tr("正在创建团队"), () -> {
					// The id is committed synchronously before the request; if the commit fails,
					// the IOException aborts the operation and its message becomes the status.
					if (!prefs.edit().putString("pending_create", request)
						.putString("pending_create_name", name)
						.commit()) throw new IOException(tr("无法保存创建请求，请检查本机存储后重试。"));
					TeamTransport.Result created = transport(owner).request(
						"POST", "/v1/teams/create", json(
						"name", name, "memberName", member,
						"requestId", request), -1);
					// Swaps the returned member token into the owner code and saves it; saved()
					// also clears the pending_create keys.
					Reply saved = sessionResponse(owner, created.value);
					// Remembered for recoverOwner; the result of this commit is not checked.
					prefs.edit().putString("owner_team_id", saved.value.optString("teamId")).commit();
					return saved;
				}, reply -> {
					apply(reply);
					status = tr("团队已创建。其他成员请使用一次性邀请加入。");
				});
			}).create(), false);
	}

	private void connectDialog() {
		if (busy) return;
		LinearLayout form = form();
		// Masked input with a 4096-character limit, since codes and invites are secrets.
		EditText input = field(form, tr("团队邀请或本人设备成员码"), 4096, true);
		EditText myName = field(form, tr("你的姓名（使用邀请时填写）"), 60, false);
		// Copies the first clipboard item's text into the field; a missing clipboard, empty clip
		// or non-text item leaves the field unchanged.
		form.addView(button(tr("粘贴"), tr("粘贴团队邀请或成员码"), () -> {
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
			ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
			if (clip != null && clip.getItemCount() > 0) {
				CharSequence pasted = clip.getItemAt(0).getText();
				if (pasted != null) input.setText(pasted);
			}
		}));
		// Opened with the secure flag so the entered code is kept out of screenshots and recents.
		show(new AlertDialog.Builder(activity).setTitle(tr("加入团队／连接本人设备")).setView(form)
			.setNegativeButton(tr("取消"), null)
			.setPositiveButton(tr("连接"), (item, which) -> {
				final TeamTransport.Code source;
				try {
					source = TeamTransport.Code.parse(input.getText().toString());
				} catch (IOException rejected) {
					message(tr("无法连接"), rejected.getMessage());
					return;
				}
				String name = myName.getText().toString().trim();
				// Only invitations need a name; a member code connects as the member it already
				// belongs to.
				if (source.invitation && name.isEmpty()) {
					toast(tr("使用邀请时请填写你的姓名。"));
					return;
				}
				// Reuses the saved claim token when the same encoded invite is retried, so a join
				// whose reply was lost presents the same claim; any other invite gets a fresh
				// random token.
				String savedInvite = prefs.getString("pending_invite", "");
				final String claim = savedInvite.equals(source.encode())
					? prefs.getString("pending_claim", "") : "";
				final String pendingClaim = claim.isEmpty() ? randomToken() : claim;
				run(tr("正在连接团队"), () -> {
					// A member code is checked by fetching the team state with it and then saved
					// as the connection, with no join call.
					if (!source.invitation)
						return saved(source, TeamData.read(transport(source).request(
							"GET", "/v1/team/state", null, -1).value));
					// The invite and claim are committed before the join request so a retry after
					// a failure can find them.
					if (!prefs.edit().putString("pending_invite", source.encode())
						.putString("pending_claim", pendingClaim).commit())
						throw new IOException(tr("无法保存邀请请求，请检查本机存储。"));
					TeamTransport.Result joined = transport(source).request(
						"POST", "/v1/teams/join", json("name", name, "claim", pendingClaim), -1);
					return sessionResponse(source, joined.value);
				}, reply -> {
					apply(reply);
					status = tr("已连接团队。");
				});
			}).create(), true);
	}

	private void refreshRemote(boolean userInitiated) {
		if (busy || code == null || closed) return;
		// Snapshots the code so the worker uses the credential that was current when the refresh
		// began, even if code changes meanwhile.
		final TeamTransport.Code current = code;
		run(userInitiated ? tr("正在刷新团队") : "", () -> saved(current, TeamData.read(
			transport(current).request("GET", "/v1/team/state", null, -1).value)), reply -> {
			apply(reply);
			status = tr("团队已刷新 · ") + DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT).format(new Date());
		});
	}

	/**
	 * Offers local plans for publishing; a copy is taken so later changes to the local list do not
	 * alter what was listed. Any IOException or RuntimeException from reading becomes a message.
	 */
	private void publishDialog() {
		if (!canEdit() || busy) return;
		JSONArray choices;
		try {
			choices = TeamData.copy(localPlans.get());
		} catch (IOException | RuntimeException missing) {
			message(tr("无法读取"), tr("本机敬拜单暂不可用。"));
			return;
		}
		if (choices.length() == 0) {
			message(tr("还没有敬拜单"), tr("先在「主日敬拜单」编排流程和团队分工，再到这里发布。"));
			return;
		}
		String[] names = new String[choices.length()];
		for (int index = 0; index < names.length; index++)
			names[index] = choices.optJSONObject(index).optString("name");
		show(new AlertDialog.Builder(activity).setTitle(tr("选择本机敬拜单"))
			.setItems(names, (item, index) -> {
				JSONObject plan = choices.optJSONObject(index);
				messageConfirm(tr("发布到团队"), planPreview(plan) +
					tr("\n\n将替换团队中相同编号的流程，其他共享流程保留。"), () -> {
					try {
						// Edits a copy of the shared state, replacing the plan with the same id in
						// place or appending it. For example, shared ids [a, b] with local b
						// replace index 1; local c gives [a, b, c].
						JSONObject next = copy(team.getJSONObject("state"));
						JSONArray plans = next.getJSONArray("plans");
						boolean replaced = false;
						for (int position = 0; position < plans.length(); position++)
							if (plans.getJSONObject(position).optString("id")
								.equals(plan.optString("id"))) {
								plans.put(position, plan);
								replaced = true;
								break;
							}
						if (!replaced) plans.put(plan);
						update(next, tr("已发布本机敬拜单。"));
					} catch (JSONException broken) {
						message(tr("无法发布"), tr("共享流程格式不正确，请刷新后重试。"));
					}
				});
			}).setNegativeButton(tr("取消"), null).create(), false);
	}

	/**
	 * Shows a plan with only the feedback entries whose plan_id matches it, naming each author
	 * through memberName.
	 */
	private void planDialog(JSONObject plan) {
		LinearLayout form = form();
		TextView summary = text(planPreview(plan), 15, 0xfff4eddb);
		summary.setTextIsSelectable(true);
		form.addView(summary);
		JSONArray feedback = team.optJSONArray("feedback");
		StringBuilder feedbackText = new StringBuilder(tr("\n成员排练反馈\n"));
		for (int index = 0; index < feedback.length(); index++) {
			JSONObject item = feedback.optJSONObject(index);
			if (item == null || !plan.optString("id").equals(item.optString("plan_id"))) continue;
			feedbackText.append(memberName(item.optString("member_id")))
				.append(" · ").append(statusLabel(item.optString("status"))).append('\n')
				.append(item.optString("comment")).append("\n\n");
		}
		form.addView(text(feedbackText.toString(), 14, 0xffa9b1a9));
		form.addView(button(tr("提交本人的排练反馈"), tr("提交本人准备状态与反馈"),
			() -> feedbackDialog(plan)));
		if (canEdit()) form.addView(button(tr("编辑共享标题与备注"), tr("编辑共享敬拜单标题与排练备注"),
			() -> editPlanDialog(plan)));
		// Hands over a copy so the importer cannot mutate the plan held in the cached team state.
		if (importPlans != null)
			form.addView(button(tr("导入本机副本"), tr("预览后将共享敬拜单导入本机独立副本"),
				() -> messageConfirm(tr("导入本机副本"), planPreview(plan) +
					tr("\n\n本机副本独立保存，冲突由本机导入规则保留。乐手可以编辑本机副本，但没有发布团队流程的权限。"),
					() -> {
						try {
							importPlans.accept(new JSONArray().put(copy(plan)));
							toast(tr("已交给本机敬拜单导入。"));
						} catch (RuntimeException unavailable) {
							message(tr("导入失败"), tr("本机暂时无法导入此流程。"));
						}
					})));
		// Builds a new plans array without the entry whose id matches, then publishes it through
		// update() like any other state change.
		if (canEdit()) form.addView(button(tr("从团队移除此流程"), tr("确认移除共享敬拜单"), () ->
			messageConfirm(tr("移除共享流程"), plan.optString("name") +
				tr("\n本机副本不会删除，服务器保留最近的流程版本记录。"), () -> {
				try {
					JSONObject next = copy(team.getJSONObject("state"));
					JSONArray kept = new JSONArray();
					JSONArray source = next.getJSONArray("plans");
					for (int index = 0; index < source.length(); index++)
						if (!plan.optString("id").equals(source.getJSONObject(index).optString("id")))
							kept.put(source.getJSONObject(index));
					next.put("plans", kept);
					update(next, tr("已移除共享流程。"));
				} catch (JSONException broken) {
					message(tr("操作失败"), tr("请刷新后重试。"));
				}
			})));
		show(new AlertDialog.Builder(activity).setTitle(plan.optString("name"))
			.setView(scrolled(form)).setNegativeButton(tr("关闭"), null).create(), false);
	}

	/**
	 * Replaces the open plan dialog with an edit form; the change is applied to a copy of the
	 * matching plan inside a copy of the state, and update() publishes the result.
	 */
	private void editPlanDialog(JSONObject current) {
		dismiss();
		LinearLayout form = form();
		EditText title = field(form, tr("共享流程名称"), 80, false);
		EditText note = field(form, tr("共享排练备注"), 4000, false);
		title.setText(current.optString("name"));
		note.setText(current.optString("rehearsalNote"));
		note.setMinLines(4);
		show(new AlertDialog.Builder(activity).setTitle(tr("编辑共享流程")).setView(form)
			.setNegativeButton(tr("取消"), null)
			.setPositiveButton(tr("发布修改"), (item, which) -> {
				// An empty name is rejected with a toast, and nothing is published.
				String nextName = title.getText().toString().trim();
				if (nextName.isEmpty()) {
					toast(tr("名称不能为空。"));
					return;
				}
				try {
					JSONObject next = copy(team.getJSONObject("state"));
					JSONArray plans = next.getJSONArray("plans");
					// If no shared plan has this id any more, the loop changes nothing and the
					// unchanged state is still sent.
					for (int index = 0; index < plans.length(); index++)
						if (current.optString("id").equals(plans.getJSONObject(index).optString("id"))) {
							JSONObject changed = copy(plans.getJSONObject(index));
							changed.put("name", nextName).put("rehearsalNote",
								note.getText().toString().trim());
							plans.put(index, changed);
							break;
						}
					update(next, tr("共享标题与排练备注已更新。"));
				} catch (JSONException broken) {
					message(tr("无法编辑"), tr("请刷新后重试。"));
				}
			}).create(), false);
	}

	/**
	 * Prefills the form from this member's existing feedback for the plan; if several entries
	 * match, the last one wins, and an unknown status keeps index 0. The one-element array lets
	 * the choice listener change the selection.
	 */
	private void feedbackDialog(JSONObject plan) {
		dismiss();
		LinearLayout form = form();
		EditText comment = field(form, tr("本人的排练反馈"), 2000, false);
		comment.setMinLines(4);
		String[] labels = {tr("待准备"), tr("已准备"), tr("需要调整")};
		String[] states = {"pending", "ready", "needs_work"};
		int[] selected = {0};
		JSONArray feedback = team.optJSONArray("feedback");
		String myId = team.optJSONObject("me").optString("id");
		for (int index = 0; index < feedback.length(); index++) {
			JSONObject item = feedback.optJSONObject(index);
			if (item != null && myId.equals(item.optString("member_id")) &&
				plan.optString("id").equals(item.optString("plan_id"))) {
				comment.setText(item.optString("comment"));
				for (int state = 0; state < states.length; state++)
					if (states[state].equals(item.optString("status"))) selected[0] = state;
			}
		}
		show(new AlertDialog.Builder(activity).setTitle(tr("本人准备状态"))
			.setSingleChoiceItems(labels, selected[0], (item, which) -> selected[0] = which)
			.setView(form).setNegativeButton(tr("取消"), null)
			.setPositiveButton(tr("提交反馈"), (item, which) -> {
				// The server replies with the full team state, which is saved and applied like a
				// refresh.
				String text = comment.getText().toString().trim();
				String state = states[selected[0]];
				final TeamTransport.Code current = code;
				run(tr("正在提交本人反馈"), () -> saved(current, TeamData.read(
					transport(current).request("POST", "/v1/team/feedback", json(
					"planId", plan.optString("id"), "status", state,
					"comment", text), -1).value)), reply -> {
					apply(reply);
					status = tr("本人的排练反馈已保存。");
				});
			}).create(), false);
	}

	/**
	 * Publishes a whole new shared state against the cached revision. The draft is committed first
	 * so it survives a crash or conflict and is removed only when the reply is not 409. For
	 * example, base 7 when another member already made 8 gives 409: state 8 is applied and the
	 * draft based on 7 is kept.
	 */
	private void update(JSONObject next, String success) {
		if (!canEdit() || busy) return;
		final long base = team.optLong("revision");
		final String teamId = team.optString("teamId");
		final TeamTransport.Code current = code;
		run(tr("正在发布共享流程"), () -> {
			JSONObject draft = json("teamId", teamId, "baseRevision", base, "state", next);
			if (!prefs.edit().putString("draft", draft.toString()).commit())
				throw new IOException(tr("无法保存修改草稿，未向服务器发布。"));
			TeamTransport.Result result = transport(current).request(
				"PUT", "/v1/team/state", json("state", next), base);
			Reply saved = saved(current, TeamData.read(result.value));
			saved.conflict = result.status == 409;
			if (!saved.conflict) prefs.edit().remove("draft").commit();
			return saved;
		}, reply -> {
			apply(reply);
			status = reply.conflict
				? tr("其他成员已修改流程。服务器版本已刷新，你的未发布草稿已保留，请比较后再决定。")
				: success;
		});
	}

	/**
	 * Shows the kept draft's base revision and plan names next to the current revision.
	 * Republishing sends the draft's state against the current revision, replacing the whole
	 * shared plan list, and a draft for another team is refused.
	 */
	private void draftDialog() {
		try {
			// Reached only when hasDraft was true, but an unreadable draft still lands in the
			// JSONException message.
			JSONObject stored = new JSONObject(prefs.getString("draft", ""));
			JSONObject next = stored.getJSONObject("state");
			if (!team.optString("teamId").equals(stored.optString("teamId"))) {
				message(tr("草稿属于其他团队"), tr("没有向当前团队发布此草稿。"));
				return;
			}
			StringBuilder text = new StringBuilder(tr("草稿基于版本 "));
			text.append(stored.optLong("baseRevision")).append(tr("，当前版本 ")).append(team.optLong("revision")).append(tr("。\n\n"));
			JSONArray plans = next.getJSONArray("plans");
			for (int index = 0; index < plans.length(); index++)
				text.append(plans.getJSONObject(index).optString("name")).append('\n');
			text.append(tr("\n按草稿重新发布会替换当前全部共享流程；请先比较其他成员的新改动。草稿不自动覆盖服务器。"));
			show(new AlertDialog.Builder(activity).setTitle(tr("保留的未发布草稿")).setMessage(text)
				.setNegativeButton(tr("取消"), null)
				.setNeutralButton(tr("删除草稿"), (item, which) -> {
					// Removal is written asynchronously; render() follows immediately because
					// hasDraft reads the in-memory preferences.
					prefs.edit().remove("draft").apply();
					render();
				})
				.setPositiveButton(tr("确认按草稿发布"), (item, which) ->
					update(next, tr("已按草稿发布新的共享版本。"))).create(), false);
		} catch (JSONException broken) {
			message(tr("草稿不可用"), tr("无法读取本机草稿，请检查备份后再清理。"));
		}
	}

	/**
	 * Role index 0 maps to viewer and 1 to editor; 86400 seconds makes the invite valid for 24
	 * hours. The secret is the current code carrying the invite token as an invitation.
	 */
	private void inviteDialog() {
		String[] roles = {tr("乐手：只读流程，可提交本人反馈"), tr("编辑者：可发布共享流程")};
		show(new AlertDialog.Builder(activity).setTitle(tr("邀请成员（有效24小时，一次使用）"))
			.setItems(roles, (item, which) -> {
				final TeamTransport.Code current = code;
				final String role = which == 0 ? "viewer" : "editor";
				final String currentTeam = team.optString("teamId");
				run(tr("正在生成一次性邀请"), () -> {
					JSONObject value = transport(current).request("POST", "/v1/team/invite",
						json("role", role, "ttl", 86400), -1).value;
					Reply created = new Reply();
					created.secret = current.withToken(value.getString("inviteToken"), true).encode();
					created.expires = value.getLong("expiresAt");
					created.message = roleLabel(role);
					created.value = value;
					// Stored so render can re-offer the latest invite; the commit result is not
					// checked, so persisted stays at its true default.
					prefs.edit().putString("last_invite_code", created.secret)
						.putLong("last_invite_expires", created.expires)
						.putString("last_invite_id", value.optString("inviteId"))
						.putString("last_invite_team_id", currentTeam).commit();
					return created;
				}, reply -> {
					status = tr("邀请已生成；只有持有该邀请的人能按对应角色加入。");
					// Appends the new invite to the cached list so invitesDialog can show it
					// before the next refresh.
					if (team != null && reply.value != null) {
						JSONArray invites = team.optJSONArray("invites");
						if (invites != null)
							invites.put(json("id", reply.value.optString("inviteId"),
								"role", reply.value.optString("role"),
								"expires_at", reply.expires, "consumed_at", JSONObject.NULL,
								"revoked", 0));
					}
					reveal(tr("一次性团队邀请 · ") + reply.message,
						tr("有效至 ") + date(reply.expires) +
							tr("。使用一次后失效，可由主领撤销。"), reply.secret);
				});
			}).setNegativeButton(tr("取消"), null).create(), false);
	}

	/**
	 * Status precedence is revoked, then used, then expired, then pending. For example, revoked 0,
	 * consumed_at null and expires_at 100 with now 200 reads as expired.
	 */
	private void invitesDialog() {
		JSONArray invites = team.optJSONArray("invites");
		String[] labels = new String[invites.length()];
		for (int index = 0; index < labels.length; index++) {
			JSONObject item = invites.optJSONObject(index);
			labels[index] = roleLabel(item.optString("role")) + " · " + tr(
				item.optInt("revoked") == 1 ? "已撤销" :
					!item.isNull("consumed_at") ? "已使用" :
						item.optLong("expires_at") <= System.currentTimeMillis() / 1000 ? "已过期" : "待使用") +
				" · " + date(item.optLong("expires_at"));
		}
		if (labels.length == 0) {
			message(tr("没有邀请"), tr("刷新后可查看已创建的邀请。"));
			return;
		}
		show(new AlertDialog.Builder(activity).setTitle(tr("已有团队邀请"))
			.setItems(labels, (item, which) -> {
				JSONObject invite = invites.optJSONObject(which);
				// Revoking returns the new team state, which postState saves and applies.
				messageConfirm(tr("撤销邀请"), labels[which] + tr("\n已加入的成员不会因此被撤销，需在成员列表单独操作。"), () ->
					postState("/v1/team/invite/revoke", json("inviteId",
						invite.optString("id")), tr("邀请已撤销。")));
			}).setNegativeButton(tr("关闭"), null).create(), false);
	}

	/**
	 * Only the owner can act on an active, non-owner member; every other selection just shows the
	 * label and a role explanation. Action 0 makes an editor, 1 a viewer, and 2 revokes the
	 * member.
	 */
	private void membersDialog() {
		JSONArray members = team.optJSONArray("members");
		String[] labels = new String[members.length()];
		for (int index = 0; index < labels.length; index++) {
			JSONObject member = members.optJSONObject(index);
			labels[index] = member.optString("name") + " · " + roleLabel(member.optString("role")) +
				(member.optInt("active") == 1 ? "" : tr("（已撤销）"));
		}
		show(new AlertDialog.Builder(activity).setTitle(tr("成员与权限"))
			.setItems(labels, (item, which) -> {
				JSONObject member = members.optJSONObject(which);
				if (!isOwner() || "owner".equals(member.optString("role")) ||
					member.optInt("active") != 1) {
					message(tr("成员权限"), labels[which] + tr("\n乐手可查看完整共享流程，仅能更新本人的排练反馈。只有主领可管理邀请与其他成员。"));
					return;
				}
				String[] actions = {tr("改为编辑者"), tr("改为只读乐手"), tr("撤销该成员的全部设备凭据")};
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setTitle(labels[which])
					.setItems(actions, (nested, action) -> messageConfirm(tr("确认修改权限"), actions[action] + tr("：") +
						member.optString("name"), () -> {
						if (action == 2)
							postState("/v1/team/member/revoke", json("memberId", member.optString("id")),
								tr("成员已撤销。"));
						else postState("/v1/team/member/role", json(
							"memberId", member.optString("id"), "role", action == 0 ? "editor" : "viewer"),
							tr("成员权限已更新。"));
					})).setNegativeButton(tr("取消"), null);
				show(builder.create(), false);
			}).setNegativeButton(tr("关闭"), null).create(), false);
	}

	/**
	 * History replies carry only value, with no code and no "state" key, so nothing is saved or
	 * applied; the events are turned directly into a list dialog.
	 */
	private void history() {
		final TeamTransport.Code current = code;
		run(tr("正在读取修改记录"), () -> {
			Reply loaded = new Reply();
			loaded.value = transport(current).request("GET", "/v1/team/history", null, -1).value;
			return loaded;
		}, reply -> {
			JSONArray events = reply.value.optJSONArray("events");
			if (events == null || events.length() == 0) {
				message(tr("暂无记录"), tr("团队还没有修改记录。"));
				return;
			}
			String[] labels = new String[events.length()];
			for (int index = 0; index < labels.length; index++) {
				JSONObject item = events.optJSONObject(index);
				String actor = item.optString("actor_id");
				// The actor id is cut to at most six characters; for example, "abcdef123" shows as
				// "#abcdef".
				labels[index] = date(item.optLong("at")) + " · " + item.optString("actor_name") +
					" #" + actor.substring(0, Math.min(6, actor.length())) + " · " + actionLabel(item.optString("action")) +
					" · v" + item.optLong("revision");
			}
			show(new AlertDialog.Builder(activity).setTitle(tr("服务器修改记录")).setItems(labels, (item, which) -> {
				JSONObject event = events.optJSONObject(which);
				// Restore is offered only to editors and only for events that carry a snapshot;
				// all others just show the event detail.
				if (!canEdit() || event.optInt("hasSnapshot") != 1) {
					message(tr("修改记录"), labels[which] + "\n" + event.optString("detail"));
					return;
				}
				messageConfirm(tr("恢复此流程版本"), labels[which] +
					tr("\n将以该快照创建一个新共享版本，替换当前共享流程。成员权限及个人反馈不会回退。服务器保留最近30个内容快照。"), () -> {
					// The base revision is read at confirmation time, so a 409 means the shared
					// state moved since the history was shown; the reply's state is applied and
					// the restore is reported as not done.
					long base = team.optLong("revision");
					final TeamTransport.Code restoreCode = code;
					run(tr("正在恢复流程版本"), () -> {
						TeamTransport.Result result = transport(restoreCode).request(
							"POST", "/v1/team/restore", json("eventId", event.optLong("id")), base);
						Reply restored = saved(restoreCode, TeamData.read(result.value));
						restored.conflict = result.status == 409;
						return restored;
					}, restored -> {
						apply(restored);
						status = tr(restored.conflict
							? "当前版本已变化，已刷新；未恢复旧流程，请重新比较。"
							: "已恢复为新的共享流程版本。");
					});
				});
			}).setNegativeButton(tr("关闭"), null).create(), false);
		});
	}

	/**
	 * Shows this device's own credential in a secure dialog after a warning, for moving the same
	 * member to another device.
	 */
	private void memberCode() {
		messageConfirm(tr("本人设备成员码"), tr("此码拥有你当前的团队权限。仅用于自己的另一台设备；邀请其他成员请使用一次性邀请，不要共享主领或编辑者成员码。"), () ->
			reveal(tr("本人设备成员码"), tr("凭据仅保存在本机私有存储；可由主领撤销。"), code.encode()));
	}

	/**
	 * rotation_pending is committed before the request so an unconfirmed rotation stays visible.
	 * If the server rotated but the local save failed, the new code is revealed at once, because
	 * it would otherwise be lost.
	 */
	private void rotateDialog() {
		messageConfirm(tr("更新本人成员凭据"), tr("旧成员码会立即失效，本人的其他设备需使用新码重新连接；其他成员不受影响。"), () -> {
			final TeamTransport.Code current = code;
				run(tr("正在更新本人成员凭据"), () -> {
					if (!prefs.edit().putBoolean("rotation_pending", true).commit())
						throw new IOException(tr("无法保存凭据更新请求，未执行轮换。"));
					return sessionResponse(current, transport(current).request(
						"POST", "/v1/team/token/rotate", json(), -1).value);
				}, reply -> {
					apply(reply);
					status = tr("本人成员凭据已更新。");
					if (persistenceFailed)
						reveal(tr("请保管新成员码"), tr("本机保存失败，请先复制新码以便恢复。"), code.encode());
				});
		});
	}

	/**
	 * Uses the loaded team when this device is its owner, otherwise the owner_team_id saved at
	 * creation. The private pairing must still be valid to prove ownership.
	 */
	private void recoverOwner() {
		final String teamId = team != null && isOwner() ? team.optString("teamId")
			: prefs.getString("owner_team_id", "");
		if (teamId.isEmpty()) {
			message(tr("没有可恢复的团队"), tr("请使用保存的本人设备码或由主领重新邀请。"));
			return;
		}
		final TeamTransport.Code owner;
		try {
			owner = TeamTransport.Code.privateOwner(privatePairing.get());
		} catch (IOException rejected) {
			message(tr("需要原私人配对"), tr("请先在手机与平板同步中配置创建该团队时使用的私人配对码。"));
			return;
		}
		messageConfirm(tr("找回主领连接"), tr("使用创建团队时的私人资料库验证主领身份；该主领的旧成员码会失效，其他成员及共享流程不变。"), () ->
			run(tr("正在找回主领连接"), () -> sessionResponse(owner, transport(owner)
				.request("POST", "/v1/teams/recover", json("teamId", teamId), -1).value), reply -> {
				apply(reply);
				status = tr("主领连接已找回，请将新成员码更新到本人的其他设备。");
			}));
	}

	/**
	 * Clears the code, the cache and the saved invite in one commit, and resets the fields only
	 * when the commit succeeds, so memory and storage agree. owner_team_id and any draft are left
	 * in place.
	 */
	private void disconnectDialog() {
		messageConfirm(tr("断开此设备"), tr("将移除本机团队连接与缓存，但不会删除本地敬拜单，也不会撤销服务器上的成员。"), () -> {
			if (prefs.edit().remove("member_code").remove("cache").remove("last_invite_code")
				.remove("last_invite_expires").remove("last_invite_id").remove("last_invite_team_id")
				.commit()) {
				code = null;
				team = null;
				status = tr("本机已断开团队连接。");
				render();
			} else message(tr("断开失败"), tr("无法更新本机存储，连接资料未确认清除。"));
		});
	}

	/**
	 * Shared path for owner actions whose reply is the full team state: saves and applies it, then
	 * shows the given success text.
	 */
	private void postState(String path, JSONObject payload, String success) {
		final TeamTransport.Code current = code;
		run(tr("正在更新团队"), () -> saved(current, TeamData.read(
			transport(current).request("POST", path, payload, -1).value)), reply -> {
			apply(reply);
			status = success;
		});
	}

	/**
	 * A new transport for every request, bound to the given code; the connection callback adds
	 * nothing.
	 */
	private TeamTransport transport(TeamTransport.Code target) throws IOException {
		return new TeamTransport(target, connection -> { });
	}

	/**
	 * Join, create, rotate and recover replies carry a new memberToken plus the team; the token
	 * replaces the one in the source code, marked as not an invitation.
	 */
	private Reply sessionResponse(TeamTransport.Code source, JSONObject value) throws Exception {
		return saved(source.withToken(value.getString("memberToken"), false),
			TeamData.read(value.getJSONObject("team")));
	}

	/**
	 * Writes the code, cached state and success time, and clears every pending marker in one
	 * commit. A failed commit is recorded in persisted instead of thrown, so a request the server
	 * completed is not reported as failed.
	 */
	private Reply saved(TeamTransport.Code source, JSONObject state) throws IOException {
		Reply reply = new Reply();
		reply.code = source;
		reply.value = TeamData.read(state);
		reply.persisted = prefs.edit().putString("member_code", source.encode())
			.putString("cache", reply.value.toString())
			.putLong("last_success", System.currentTimeMillis())
			.remove("pending_invite").remove("pending_claim")
			.remove("pending_create").remove("pending_create_name")
			.remove("rotation_pending")
			.commit();
		return reply;
	}

	/**
	 * Main-thread only. A reply without "state", such as an invite, leaves team unchanged, and
	 * persistenceFailed reflects only the most recent reply.
	 */
	private void apply(Reply reply) {
		if (reply.code != null) code = reply.code;
		if (reply.value != null && reply.value.has("state")) team = reply.value;
		persistenceFailed = !reply.persisted;
	}

	/**
	 * Ignored when closed or busy. It closes any dialog, marks busy and renders the disabled state
	 * before queueing the work. Results and errors return through the main handler, so every field
	 * change below happens on the UI thread.
	 */
	private void run(String working, Operation operation, Success success) {
		if (closed || busy) return;
		dismiss();
		busy = true;
		if (!working.isEmpty()) status = working;
		render();
		worker.execute(() -> {
			try {
				Reply reply = operation.run();
				main.post(() -> {
					if (closed) return;
					busy = false;
					success.accept(reply);
					// Checked after the success callback so the storage warning replaces whatever
					// status that callback set.
					if (persistenceFailed)
						status = tr("服务器操作已完成，但本机保存失败。请立即复制本人设备成员码，检查存储后重新连接。");
					render();
				});
			} catch (Exception operationError) {
				main.post(() -> {
					if (closed) return;
					busy = false;
					// IOException messages are shown as they are, since the code throws them with
					// user-facing text; any other failure gets a generic retry message.
					status = operationError instanceof IOException
						? operationError.getMessage() : tr("团队操作未完成，请刷新后重试。");
					render();
				});
			}
		});
	}

	private JSONArray plans() {
		return team == null ? new JSONArray() : team.optJSONObject("state").optJSONArray("plans");
	}

	/**
	 * Empty or unreadable draft text throws JSONException and counts as no draft; a draft for
	 * another team also counts as none.
	 */
	private boolean hasDraft() {
		try {
			JSONObject draft = team == null ? null : new JSONObject(prefs.getString("draft", ""));
			return draft != null && team.optString("teamId").equals(draft.optString("teamId"));
		} catch (JSONException ignored) {
			return false;
		}
	}

	private boolean canEdit() {
		String value = role();
		return value.equals("owner") || value.equals("editor");
	}

	private boolean isOwner() { return role().equals("owner"); }

	/**
	 * Empty when no team is loaded, so canEdit and isOwner are both false then.
	 */
	private String role() { return team == null ? "" : team.optJSONObject("me").optString("role"); }

	private String memberName(String id) {
		JSONArray members = team.optJSONArray("members");
		for (int index = 0; index < members.length(); index++) {
			JSONObject member = members.optJSONObject(index);
			if (member != null && id.equals(member.optString("id")))
				return member.optString("name");
		}
		// Falls back to the first eight characters of an unknown id; for example, "0123456789"
		// becomes "01234567".
		return tr("成员 ") + id.substring(0, Math.min(8, id.length()));
	}

	/**
	 * Any role other than owner or editor, including an empty one, is labelled read-only.
	 */
	private static String roleLabel(String value) {
		return tr(value.equals("owner") ? "主领／管理员" : value.equals("editor") ? "编辑者" : "乐手／只读");
	}

	private static String statusLabel(String value) {
		return tr(value.equals("ready") ? "已准备" :
			value.equals("needs_work") ? "需要调整" : "待准备");
	}

	/**
	 * Any unlisted action falls through to the last label.
	 */
	private static String actionLabel(String action) {
		return tr(action.equals("team_created") ? "创建团队" :
			action.equals("member_joined") ? "加入团队" :
				action.equals("invite_created") ? "创建邀请" :
					action.equals("invite_revoked") ? "撤销邀请" :
						action.equals("member_revoked") ? "撤销成员" :
							action.equals("member_role_changed") ? "调整成员权限" :
								action.equals("member_token_rotated") ? "更新本人凭据" :
									action.equals("plans_updated") ? "更新流程" :
										action.equals("feedback_updated") ? "更新本人反馈" :
											action.equals("version_restored") ? "恢复流程版本" : "恢复成员连接");
	}

	/**
	 * Server times are unix seconds, so they are multiplied by 1000 for Date.
	 */
	private static String date(long unixSeconds) {
		return DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.SHORT)
			.format(new Date(unixSeconds * 1000));
	}

	/**
	 * Items are numbered from 1 and each member's note goes on the line after their role.
	 */
	private static String planPreview(JSONObject plan) {
		StringBuilder text = new StringBuilder(plan.optString("name")).append("\n\n");
		JSONArray items = plan.optJSONArray("items");
		if (items != null) for (int index = 0; index < items.length(); index++) {
			JSONObject item = items.optJSONObject(index);
			if (item == null) continue;
			text.append(index + 1).append(". ").append(item.optString("title"))
				.append(' ').append(item.optString("key")).append('\n');
		}
		text.append(tr("\n团队分工\n"));
		JSONArray team = plan.optJSONArray("team");
		if (team != null) for (int index = 0; index < team.length(); index++) {
			JSONObject member = team.optJSONObject(index);
			if (member == null) continue;
			text.append(member.optString("name")).append(" · ").append(member.optString("role"))
				.append("\n").append(member.optString("note")).append('\n');
		}
		return text.append(tr("\n排练备注\n")).append(plan.optString("rehearsalNote")).toString();
	}

	/**
	 * The string round-trip yields an independent copy, so edits to it never touch the cached team
	 * state.
	 */
	private static JSONObject copy(JSONObject value) {
		try { return new JSONObject(value.toString()); }
		catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
	}

	/**
	 * Takes alternating key and value arguments; keys must be Strings and the count must be even,
	 * or the cast or index fails.
	 */
	private static JSONObject json(Object... values) {
		JSONObject result = new JSONObject();
		try {
			for (int index = 0; index < values.length; index += 2)
				result.put((String) values[index], values[index + 1]);
		} catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
		return result;
	}

	/**
	 * 32 random bytes encode as 43 URL-safe characters without padding or line breaks.
	 */
	private static String randomToken() {
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * Shows a secret in a secure, selectable dialog. Nothing is shown while inactive or closed, so
	 * a secret produced after the host stopped is not displayed.
	 */
	private void reveal(String title, String note, String secret) {
		if (!active || closed) return;
		LinearLayout form = form();
		form.addView(text(note, 14, 0xffa9b1a9));
		TextView value = text(secret, 12, 0xfff4eddb);
		value.setTextIsSelectable(true);
		form.addView(value, new LinearLayout.LayoutParams(MATCH, WRAP));
		show(new AlertDialog.Builder(activity).setTitle(title).setView(scrolled(form))
			.setNegativeButton(tr("关闭"), null)
			.setPositiveButton(tr("复制"), (item, which) -> {
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
				if (clipboard == null) return;
				ClipData clip = ClipData.newPlainText(tr("团队私有凭据"), secret);
				// setExtras exists from API 24, so older systems copy the secret without the
				// sensitive marker.
				if (Build.VERSION.SDK_INT >= 24) {
					PersistableBundle extras = new PersistableBundle();
					extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
					clip.getDescription().setExtras(extras);
				}
				clipboard.setPrimaryClip(clip);
				toast(tr("已复制，请妥善保管。"));
			}).create(), true);
	}

	private void message(String title, String content) {
		show(new AlertDialog.Builder(activity).setTitle(title).setMessage(content)
			.setPositiveButton(tr("知道了"), null).create(), false);
	}

	private void messageConfirm(String title, String content, Runnable action) {
		show(new AlertDialog.Builder(activity).setTitle(title).setMessage(content)
			.setNegativeButton(tr("取消"), null)
			.setPositiveButton(tr("确认"), (item, which) -> action.run()).create(), false);
	}

	/**
	 * Keeps at most one dialog. The dismiss listener clears the field only if it still points at
	 * this dialog, so a late dismissal of an older one cannot forget a newer one. The secure flag
	 * is added both before and after show() so the window carries it either way.
	 */
	private void show(AlertDialog created, boolean secure) {
		dismiss();
		if (closed || !active) return;
		dialog = created;
		created.setOnDismissListener(dismissed -> {
			if (dialog == created) dialog = null;
		});
		if (secure && created.getWindow() != null)
			created.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		created.show();
		if (secure && created.getWindow() != null)
			created.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	/**
	 * Clears the field before dismissing, so the dismiss listener sees a different dialog and does
	 * nothing.
	 */
	private void dismiss() {
		AlertDialog current = dialog;
		dialog = null;
		if (current != null) current.dismiss();
	}

	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	private LinearLayout form() {
		LinearLayout form = column();
		form.setPadding(dp(20), dp(10), dp(20), dp(10));
		return form;
	}

	private ScrollView scrolled(View content) {
		ScrollView scroller = new ScrollView(activity);
		scroller.addView(content);
		return scroller;
	}

	/**
	 * Secret fields use a masked password variation; other fields allow several lines. The length
	 * filter caps input at limit characters.
	 */
	private EditText field(LinearLayout parent, String hint, int limit, boolean secret) {
		EditText value = new EditText(activity);
		value.setTextColor(0xfff4eddb);
		value.setHintTextColor(0xffa9b1a9);
		value.setTextSize(15);
		value.setHint(hint);
		value.setContentDescription(hint);
		value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
		value.setInputType(InputType.TYPE_CLASS_TEXT |
			(secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_MULTI_LINE));
		if (secret) value.setTransformationMethod(PasswordTransformationMethod.getInstance());
		parent.addView(value, new LinearLayout.LayoutParams(MATCH, WRAP));
		return value;
	}

	private TextView text(String value, float size, int color) {
		return Ui.text(activity, value, size, color);
	}

	private TextView section(String value) {
		TextView result = text(value, 20, 0xfff4eddb);
		Ui.bold(result);
		return result;
	}

	/**
	 * Buttons are drawn disabled and dimmed while busy, and the click wrapper checks busy and
	 * closed again, because a button made before an operation started can still be on screen.
	 */
	private TextView button(String label, String description, Runnable action) {
		TextView result = Ui.action(activity, label, description, () -> {
			if (!busy && !closed) action.run();
		});
		result.setTextSize(16);
		result.setGravity(Gravity.CENTER_VERTICAL);
		result.setPadding(dp(14), dp(12), dp(14), dp(12));
		Ui.ripple(result, 0xff182122, 14);
		result.setEnabled(!busy);
		result.setAlpha(busy ? 0.5f : 1);
		return result;
	}

	/**
	 * Adds each body row full width with the given top margin in dp.
	 */
	private void add(View child, int topDp) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
		params.topMargin = dp(topDp);
		body.addView(child, params);
	}

	private int dp(float value) { return Ui.dp(activity, value); }

	private void toast(String value) {
		Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Every visible string is looked up under this screen's name.
	 */
	private static String tr(String value) { return I18n.t("TeamScreen", value); }
}
