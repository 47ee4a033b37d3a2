// Stand-in for the user's own sync/team server (not part of the app): the /v1/teams and /v1/team routes, state in memory.
package standin.server;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Teams as TeamScreen uses them. The sync token makes its holder the owner of the teams it
 * creates or recovers; every member has a bearer token of its own. Invitations are one-time and
 * expire; a retry of the same join (same claim) gets the joined member back. Owners and editors
 * publish and restore plans, only the owner manages invitations and members. Every change is an
 * event in the history, and events that changed the plans keep a snapshot (the latest 30) that
 * restore publishes again. A stale If-Match revision on publish or restore gives 409 and the
 * current team. Callers hold the server's lock.
 */
final class TeamRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int SNAPSHOTS = 30;

    static final class Result {
        final int status;
        final Map<String, Object> value;

        Result(int status, Map<String, Object> value) {
            this.status = status;
            this.value = value;
        }
    }

    /** A refused request: status and a short English reason in the error body. */
    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private static final class Member {
        final String id = UUID.randomUUID().toString();
        String name, role, token;
        boolean active = true;
    }

    private static final class Invite {
        final String id = UUID.randomUUID().toString();
        String role, token, claim;
        Member member;
        long expiresAt;
        Long consumedAt;
        boolean revoked;
    }

    private static final class Event {
        long id, at, revision;
        String actorId, actorName, action, detail;
        List<Object> snapshot;
    }

    private static final class Team {
        final String id = UUID.randomUUID().toString();
        String name;
        long revision;
        List<Object> plans = new ArrayList<>();
        final List<Member> members = new ArrayList<>();
        final List<Map<String, Object>> feedback = new ArrayList<>();
        final List<Invite> invites = new ArrayList<>();
        final List<Event> events = new ArrayList<>();

        Member owner() {
            for (Member member : members) if (member.role.equals("owner")) return member;
            throw new Refusal(500, "Team without owner");
        }
    }

    private final String syncToken;
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<String, Team> created = new HashMap<>();

    TeamRoutes(String syncToken) { this.syncToken = syncToken; }

    Result handle(String method, String path, String bearer, Long ifMatch, Map<String, Object> body) {
        try {
            Map<String, Object> input = body == null ? new LinkedHashMap<>() : body;
            String route = method + " " + path;
            switch (route) {
                case "POST /v1/teams/create": return create(bearer, input);
                case "POST /v1/teams/join": return join(bearer, input);
                case "POST /v1/teams/recover": return recover(bearer, input);
                default: break;
            }
            Member me = null;
            Team team = null;
            for (Team candidate : teams.values()) for (Member member : candidate.members)
                if (member.active && same(member.token, bearer)) { me = member; team = candidate; }
            if (me == null) throw new Refusal(401, "Unknown or revoked member token");
            switch (route) {
                case "GET /v1/team/state": return ok(view(team, me));
                case "PUT /v1/team/state": return publish(team, me, ifMatch, input);
                case "POST /v1/team/feedback": return feedback(team, me, input);
                case "POST /v1/team/invite": return invite(team, me, input);
                case "POST /v1/team/invite/revoke": return revokeInvite(team, me, input);
                case "POST /v1/team/member/revoke": return revokeMember(team, me, input);
                case "POST /v1/team/member/role": return changeRole(team, me, input);
                case "GET /v1/team/history": return history(team);
                case "POST /v1/team/restore": return restore(team, me, ifMatch, input);
                case "POST /v1/team/token/rotate":
                    me.token = newToken();
                    record(team, me, "member_token_rotated", me.name, null);
                    return session(team, me);
                default: throw new Refusal(404, "No such route");
            }
        } catch (Refusal refusal) {
            return new Result(refusal.status, StandInServer.error(refusal.getMessage()));
        }
    }

    /** The same requestId returns the team it created, with a fresh owner token. */
    private Result create(String bearer, Map<String, Object> input) {
        if (!same(syncToken, bearer)) throw new Refusal(401, "Sync token required");
        String name = text(input, "name", 80, true);
        String memberName = text(input, "memberName", 60, true);
        String request = text(input, "requestId", 180, true);
        Team team = created.get(request);
        if (team != null) {
            Member owner = team.owner();
            owner.token = newToken();
            owner.active = true;
            return session(team, owner);
        }
        team = new Team();
        team.name = name;
        Member owner = new Member();
        owner.name = memberName;
        owner.role = "owner";
        owner.token = newToken();
        team.members.add(owner);
        teams.put(team.id, team);
        created.put(request, team);
        record(team, owner, "team_created", name, team.plans);
        return session(team, owner);
    }

    private Result join(String bearer, Map<String, Object> input) {
        for (Team team : teams.values()) for (Invite invite : team.invites) {
            if (!same(invite.token, bearer)) continue;
            String claim = text(input, "claim", 180, true);
            if (invite.revoked) throw new Refusal(410, "Invitation revoked");
            if (invite.consumedAt != null) {
                // Only the device that used it may retry, and it gets its member back.
                if (!claim.equals(invite.claim) || !invite.member.active) throw new Refusal(410, "Invitation used");
                invite.member.token = newToken();
                return session(team, invite.member);
            }
            if (now() >= invite.expiresAt) throw new Refusal(410, "Invitation expired");
            String name = text(input, "name", 60, true);
            if (team.members.size() >= 160) throw new Refusal(413, "Team full");
            Member member = new Member();
            member.name = name;
            member.role = invite.role;
            member.token = newToken();
            team.members.add(member);
            invite.consumedAt = now();
            invite.claim = claim;
            invite.member = member;
            record(team, member, "member_joined", name, null);
            return session(team, member);
        }
        throw new Refusal(401, "Unknown invitation");
    }

    private Result recover(String bearer, Map<String, Object> input) {
        if (!same(syncToken, bearer)) throw new Refusal(401, "Sync token required");
        Team team = teams.get(text(input, "teamId", 180, true));
        if (team == null) throw new Refusal(404, "No such team");
        Member owner = team.owner();
        owner.token = newToken();
        owner.active = true;
        record(team, owner, "owner_recovered", owner.name, null);
        return session(team, owner);
    }

    private Result publish(Team team, Member me, Long ifMatch, Map<String, Object> input) {
        editor(me);
        List<Object> plans = plans(input.get("state"));
        if (stale(team, ifMatch)) return new Result(409, view(team, me));
        team.plans = plans;
        team.revision++;
        record(team, me, "plans_updated", names(plans), plans);
        return ok(view(team, me));
    }

    private Result feedback(Team team, Member me, Map<String, Object> input) {
        String planId = text(input, "planId", 180, true);
        String status = text(input, "status", 20, true);
        if (!Set.of("pending", "ready", "needs_work").contains(status)) throw new Refusal(400, "Unknown status");
        String comment = text(input, "comment", 2000, false);
        boolean known = false;
        for (Object plan : team.plans) known |= planId.equals(Json.object(plan).get("id"));
        if (!known) throw new Refusal(404, "No such plan");
        team.feedback.removeIf(item -> me.id.equals(item.get("member_id")) && planId.equals(item.get("plan_id")));
        if (team.feedback.size() >= 3000) throw new Refusal(413, "Too much feedback");
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("member_id", me.id);
        item.put("plan_id", planId);
        item.put("status", status);
        item.put("comment", comment);
        team.feedback.add(item);
        record(team, me, "feedback_updated", status, null);
        return ok(view(team, me));
    }

    private Result invite(Team team, Member me, Map<String, Object> input) {
        owner(me);
        String role = role(input);
        long ttl = number(input.get("ttl"));
        if (ttl < 60 || ttl > 7 * 86400) throw new Refusal(400, "ttl must be 60 to 604800 seconds");
        // The list the app sees holds at most 100; the oldest settled invitations go first.
        if (team.invites.size() >= 100) team.invites.removeIf(old -> old.revoked || old.consumedAt != null || old.expiresAt <= now());
        if (team.invites.size() >= 100) throw new Refusal(413, "Too many open invitations");
        Invite invite = new Invite();
        invite.role = role;
        invite.token = newToken();
        invite.expiresAt = now() + ttl;
        team.invites.add(invite);
        record(team, me, "invite_created", role, null);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("inviteId", invite.id);
        value.put("inviteToken", invite.token);
        value.put("expiresAt", invite.expiresAt);
        value.put("role", role);
        return ok(value);
    }

    private Result revokeInvite(Team team, Member me, Map<String, Object> input) {
        owner(me);
        String id = text(input, "inviteId", 180, true);
        for (Invite invite : team.invites) if (invite.id.equals(id)) {
            invite.revoked = true;
            record(team, me, "invite_revoked", invite.role, null);
            return ok(view(team, me));
        }
        throw new Refusal(404, "No such invitation");
    }

    private Result revokeMember(Team team, Member me, Map<String, Object> input) {
        Member target = managed(team, me, input);
        target.active = false;
        target.token = null;
        record(team, me, "member_revoked", target.name, null);
        return ok(view(team, me));
    }

    private Result changeRole(Team team, Member me, Map<String, Object> input) {
        Member target = managed(team, me, input);
        target.role = role(input);
        record(team, me, "member_role_changed", target.name + " → " + target.role, null);
        return ok(view(team, me));
    }

    private Result history(Team team) {
        List<Object> events = new ArrayList<>();
        for (int i = team.events.size() - 1; i >= 0; i--) {
            Event event = team.events.get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", event.id);
            item.put("at", event.at);
            item.put("actor_id", event.actorId);
            item.put("actor_name", event.actorName);
            item.put("action", event.action);
            item.put("revision", event.revision);
            item.put("hasSnapshot", event.snapshot == null ? 0 : 1);
            item.put("detail", event.detail);
            events.add(item);
        }
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("events", events);
        return ok(value);
    }

    private Result restore(Team team, Member me, Long ifMatch, Map<String, Object> input) {
        editor(me);
        long id = number(input.get("eventId"));
        Event source = null;
        for (Event event : team.events) if (event.id == id && event.snapshot != null) source = event;
        if (source == null) throw new Refusal(404, "No snapshot for that event");
        if (stale(team, ifMatch)) return new Result(409, view(team, me));
        team.plans = Json.array(Json.copy(source.snapshot));
        team.revision++;
        record(team, me, "version_restored", "v" + source.revision, team.plans);
        return ok(view(team, me));
    }

    private static boolean stale(Team team, Long ifMatch) {
        if (ifMatch == null) throw new Refusal(428, "If-Match required");
        return ifMatch != team.revision;
    }

    private Member managed(Team team, Member me, Map<String, Object> input) {
        owner(me);
        String id = text(input, "memberId", 180, true);
        for (Member member : team.members) if (member.id.equals(id)) {
            if (member.role.equals("owner")) throw new Refusal(403, "The owner cannot be changed");
            if (!member.active) throw new Refusal(404, "Member already revoked");
            return member;
        }
        throw new Refusal(404, "No such member");
    }

    private static void owner(Member me) {
        if (!me.role.equals("owner")) throw new Refusal(403, "Owner only");
    }

    private static void editor(Member me) {
        if (!me.role.equals("owner") && !me.role.equals("editor")) throw new Refusal(403, "Owner or editor only");
    }

    private static String role(Map<String, Object> input) {
        String role = text(input, "role", 20, true);
        if (!role.equals("editor") && !role.equals("viewer")) throw new Refusal(400, "Role must be editor or viewer");
        return role;
    }

    /** Checks a published state {schema:1, plans:[...]} the way team clients will read it back. */
    private static List<Object> plans(Object state) {
        if (!(state instanceof Map)) throw new Refusal(400, "state must be an object");
        Map<String, Object> shared = Json.object(state);
        if (shared.size() != 2 || !BigDecimal.ONE.equals(shared.get("schema")) || !(shared.get("plans") instanceof List))
            throw new Refusal(400, "state must be {schema:1, plans:[]}");
        List<Object> plans = Json.array(Json.copy(shared.get("plans")));
        if (plans.size() > 50 || Json.write(shared).getBytes(StandardCharsets.UTF_8).length > 512 * 1024)
            throw new Refusal(413, "Too many plans");
        Set<String> ids = new HashSet<>();
        for (Object item : plans) {
            if (!(item instanceof Map)) throw new Refusal(400, "Plan must be an object");
            Map<String, Object> plan = Json.object(item);
            if (!ids.add(text(plan, "id", 180, true))) throw new Refusal(400, "Duplicate plan id");
            text(plan, "name", 80, true);
            text(plan, "rehearsalNote", 4000, false);
            if (!(plan.get("items") instanceof List) || Json.array(plan.get("items")).size() > 200
                    || !(plan.get("team") instanceof List) || Json.array(plan.get("team")).size() > 60)
                throw new Refusal(400, "Plan items or team invalid");
        }
        return plans;
    }

    private static String names(List<Object> plans) {
        StringBuilder names = new StringBuilder();
        for (Object plan : plans) names.append(names.length() == 0 ? "" : "、").append(Json.object(plan).get("name"));
        return names.toString();
    }

    /** Appends an event; one that carries plans keeps a snapshot, and only the latest 30 snapshots stay. */
    private static void record(Team team, Member actor, String action, String detail, List<Object> plans) {
        Event event = new Event();
        event.id = team.events.isEmpty() ? 1 : team.events.get(team.events.size() - 1).id + 1;
        event.at = now();
        event.revision = team.revision;
        event.actorId = actor.id;
        event.actorName = actor.name;
        event.action = action;
        event.detail = detail;
        event.snapshot = plans == null ? null : Json.array(Json.copy(plans));
        team.events.add(event);
        int kept = 0;
        for (int i = team.events.size() - 1; i >= 0; i--)
            if (team.events.get(i).snapshot != null && ++kept > SNAPSHOTS) team.events.get(i).snapshot = null;
        if (team.events.size() > 500) team.events.remove(0);
    }

    private static Result session(Team team, Member member) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("memberToken", member.token);
        value.put("team", view(team, member));
        return ok(value);
    }

    /** The team as TeamData.read accepts it; only the owner sees the invitations. */
    private static Map<String, Object> view(Team team, Member me) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("teamId", team.id);
        value.put("name", team.name);
        value.put("revision", team.revision);
        Map<String, Object> self = new LinkedHashMap<>();
        self.put("id", me.id);
        self.put("name", me.name);
        self.put("role", me.role);
        value.put("me", self);
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("schema", 1);
        state.put("plans", Json.copy(team.plans));
        value.put("state", state);
        List<Object> members = new ArrayList<>();
        for (Member member : team.members) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", member.id);
            item.put("name", member.name);
            item.put("role", member.role);
            item.put("active", member.active ? 1 : 0);
            members.add(item);
        }
        value.put("members", members);
        value.put("feedback", Json.copy(team.feedback));
        List<Object> invites = new ArrayList<>();
        if (me.role.equals("owner")) for (Invite invite : team.invites) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", invite.id);
            item.put("role", invite.role);
            item.put("expires_at", invite.expiresAt);
            item.put("consumed_at", invite.consumedAt);
            item.put("revoked", invite.revoked ? 1 : 0);
            invites.add(item);
        }
        value.put("invites", invites);
        return value;
    }

    private static Result ok(Map<String, Object> value) { return new Result(200, value); }

    private static String text(Map<String, Object> input, String key, int max, boolean required) {
        Object value = input.get(key);
        if (!(value instanceof String) || ((String) value).length() > max
                || required && ((String) value).trim().isEmpty()) throw new Refusal(400, "Invalid " + key);
        return required ? ((String) value).trim() : (String) value;
    }

    private static long number(Object value) {
        try {
            return ((BigDecimal) value).longValueExact();
        } catch (ClassCastException | NullPointerException | ArithmeticException invalid) {
            throw new Refusal(400, "Whole number expected");
        }
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** 32 random bytes as 43 URL-safe characters, the form the app's pairing codes carry. */
    static String newToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Constant-time comparison; a null or empty token never matches. */
    static boolean same(String expected, String presented) {
        return expected != null && !expected.isEmpty() && presented != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8), presented.getBytes(StandardCharsets.UTF_8));
    }
}
