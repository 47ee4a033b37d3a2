/*
 * Validates a team response before use. read checks the overall size, then parses a fresh copy and
 * enforces field types, length limits, role and status vocabularies and list sizes. These checks
 * cover the team, the caller's own membership, the shared plan state, members, feedback and
 * invites, and the copy is returned only if all of them pass. text is the shared string check, and
 * copy deep-copies an array by re-parsing its JSON text. All failures, including JSON errors and
 * runtime exceptions, surface as IOException.
 */
package com.prilevik.worship;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TeamData {
  private static String tr(String key) { return I18n.t("TeamData", key); }
  private TeamData() {}

  static JSONObject read(JSONObject value) throws IOException {
    try {
      // The 8,388,608 limit (8 × 1024 × 1024) counts characters of the serialized text, not bytes,
      // and is checked before any field is read.
      if (value == null || value.toString().length() > 8388608) {
        throw new IOException(tr("团队资料过大"));
      }
      // Parsing the serialized text yields an independent object, so the returned team shares no
      // nested objects with the argument.
      JSONObject team = new JSONObject(value.toString());
      text(team, "teamId", 180, true);
      text(team, "name", 80, true);
      Object versionValue = team.opt("revision");
      if (!(versionValue instanceof Number)) throw new IOException(tr("团队版本号无效"));
      long version = ((Number) versionValue).longValue();
      // A revision must be a whole number from 0 to 2^53 − 1; for example, 2.5 truncates to 2 and
      // then fails the double comparison.
      if (version < 0 || version > 9007199254740991L || ((Number) versionValue).doubleValue() != version) {
        throw new IOException(tr("团队版本号无效"));
      }
      JSONObject me = team.getJSONObject("me");
      text(me, "id", 180, true);
      text(me, "name", 60, true);
      String myRole = text(me, "role", 20, true);
      if (!myRole.equals("owner") && !myRole.equals("editor") && !myRole.equals("viewer")) {
        throw new IOException(tr("团队角色无效"));
      }
      JSONObject sharedState = team.getJSONObject("state");
      // The shared state must have exactly two keys, schema 1 and plans, where a missing plans
      // throws JSONException. It may hold at most 50 plans and at most 524,288 UTF-8 bytes.
      if (sharedState.optInt("schema", -1) != 1 || sharedState.length() != 2 ||
          sharedState.getJSONArray("plans").length() > 50 ||
          sharedState.toString().getBytes(StandardCharsets.UTF_8).length > 512 * 1024) {
        throw new IOException(tr("共享流程超出限制"));
      }
      JSONArray plans = sharedState.getJSONArray("plans");
      Set<String> planIds = new HashSet<>();
      for (int index = 0; index < plans.length(); index++) {
        JSONObject plan = plans.getJSONObject(index);
        // HashSet.add returns false for an id already seen, so two plans with the same id fail.
        if (!planIds.add(text(plan, "id", 180, true))) {
          throw new IOException(tr("共享流程编号重复"));
        }
        text(plan, "name", 80, true);
        text(plan, "rehearsalNote", 4000, false);
        // items and team must be arrays, but only their lengths are checked.
        if (plan.getJSONArray("items").length() > 200 ||
            plan.getJSONArray("team").length() > 60) {
          throw new IOException(tr("共享流程过大"));
        }
      }
      if (team.getJSONArray("members").length() > 160 ||
          team.getJSONArray("feedback").length() > 3000 ||
          team.getJSONArray("invites").length() > 100) {
        throw new IOException(tr("团队列表过大"));
      }
      JSONArray members = team.getJSONArray("members");
      for (int index = 0; index < members.length(); index++) {
        JSONObject member = members.getJSONObject(index);
        text(member, "id", 180, true);
        text(member, "name", 60, true);
        String role = text(member, "role", 20, true);
        if (!role.equals("owner") && !role.equals("editor") && !role.equals("viewer")) {
          throw new IOException(tr("成员角色无效"));
        }
        // optInt converts numbers and numeric strings, so active may be 0 or 1 in either form; a
        // missing key yields -1 and fails.
        if (member.optInt("active", -1) != 0 && member.optInt("active", -1) != 1) {
          throw new IOException(tr("成员状态无效"));
        }
      }
      JSONArray feedback = team.getJSONArray("feedback");
      for (int index = 0; index < feedback.length(); index++) {
        JSONObject entry = feedback.getJSONObject(index);
        text(entry, "member_id", 180, true);
        text(entry, "plan_id", 180, true);
        text(entry, "comment", 2000, false);
        String status = text(entry, "status", 20, true);
        if (!status.equals("pending") && !status.equals("ready") && !status.equals("needs_work")) {
          throw new IOException(tr("反馈状态无效"));
        }
      }
      JSONArray invites = team.getJSONArray("invites");
      for (int index = 0; index < invites.length(); index++) {
        JSONObject invite = invites.getJSONObject(index);
        text(invite, "id", 180, true);
        String role = text(invite, "role", 20, true);
        // Invites may grant only editor or viewer, whereas members may also be owner.
        if (!role.equals("editor") && !role.equals("viewer")) {
          throw new IOException(tr("邀请角色无效"));
        }
      }
      return team;
    } catch (JSONException | RuntimeException e) {
      throw new IOException(tr("团队响应格式不正确"), e);
    }
  }

  /**
   * Returns the value only if it is a String of at most maxLength UTF-16 chars. When required is
   * true, empty or whitespace-only text is rejected too, while optional empty text passes.
   */
  private static String text(JSONObject record, String name, int maxLength, boolean required)
      throws IOException {
    Object value = record.opt(name);
    if (!(value instanceof String)) throw new IOException(tr("团队文字格式不正确"));
    String text = (String) value;
    if (text.length() > maxLength || required && text.trim().isEmpty()) {
      throw new IOException(tr("团队文字超出限制"));
    }
    return text;
  }

  /**
   * Deep-copies by serializing and re-parsing, so later changes to either array do not affect the
   * other.
   */
  static JSONArray copy(JSONArray value) throws IOException {
    try { return new JSONArray(value.toString()); }
    catch (JSONException e) { throw new IOException(tr("敬拜单格式不正确"), e); }
  }
}
