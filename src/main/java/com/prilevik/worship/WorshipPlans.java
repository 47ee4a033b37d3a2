/*
 * Keeps an in-memory list of worship plans, each an ordered list of songs and service steps with a
 * team and a rehearsal note, and stores the whole list as one JSON array string in
 * SharedPreferences. The constructor decodes that string through readPlan, which trims and
 * length-limits every text field and drops malformed or duplicate entries. Every mutating method
 * changes the shared list or a Plan in place and then calls save, which re-encodes all plans. Item
 * and Member are immutable, so edits build a replacement and pass it to replace or saveMember.
 */
package com.prilevik.worship;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorshipPlans {
    /**
     * The same string is the preferences key through PREF_KEY, so the stored value always has the
     * same shape as exportJson output.
     */
    static final String SYNC_KEY = "worship_plans_v1";
    /**
     * The length limits below are enforced by cleaned, which trims before and after cutting.
     */
    static final int NAME_LENGTH = 80;
    static final int TITLE_LENGTH = 180;
    static final int KEY_LENGTH = 30;
    static final int DETAIL_LENGTH = 400;
    static final int CUE_LENGTH = 4000;
    static final int MAX_TEAM = 60;
    static final int MEMBER_NAME_LENGTH = 60;
    static final int ROLE_LENGTH = 80;
    static final int MEMBER_NOTE_LENGTH = 800;
    static final int REHEARSAL_NOTE_LENGTH = 4000;
    /**
     * Only songs keep a transpose; the Item constructor clamps it to this range.
     */
    static final int MIN_SEMITONES = -6;
    static final int MAX_SEMITONES = 6;
    private static final String PREF_KEY = SYNC_KEY;
    private static String tr(String text) { return I18n.t("WorshipPlans", text); }

    enum Confirmation {
        /**
         * Each constant pairs the stored value with a label that displayLabel translates through
         * tr.
         */
        PENDING("pending", "\u5f85\u786e\u8ba4"), CONFIRMED("confirmed", "\u5df2\u786e\u8ba4"), ADJUST("adjust", "\u9700\u8c03\u6574");
        final String value; final String label;
        Confirmation(String value, String label) { this.value = value; this.label = label; }
        String displayLabel() { return tr(label); }
        /**
         * An unknown or missing stored value reads as PENDING rather than failing.
         */
        static Confirmation fromValue(String value) {
            for (Confirmation item : values()) if (item.value.equals(value)) return item;
            return PENDING;
        }
    }

    enum Type {
        SONG("song", "\u8bd7\u6b4c"), READING("reading", "\u8bfb\u7ecf"), PRAYER("prayer", "\u7977\u544a"), NOTE("note", "\u5176\u4ed6\u73af\u8282");
        final String value; final String label;
        Type(String value, String label) { this.value = value; this.label = label; }
        String displayLabel() { return tr(label); }
        /**
         * Returns null for an unknown value, and readPlan relies on that null to skip the item.
         */
        static Type fromValue(String value) {
            for (Type type : values()) if (type.value.equals(value)) return type;
            return null;
        }
    }

    static final class Member {
        final String id; final String name; final String role; final String note; final Confirmation confirmation;
        final List<String> itemIds; final boolean general;

        private Member(String id, String name, String role, String note, Confirmation confirmation, List<String> itemIds, boolean general) {
            this.id = id; this.name = cleaned(name, MEMBER_NAME_LENGTH); this.role = cleaned(role, ROLE_LENGTH);
            this.note = cleaned(note, MEMBER_NOTE_LENGTH); this.confirmation = confirmation == null ? Confirmation.PENDING : confirmation;
            // The list is copied into an unmodifiable one. A member stays general only while it
            // has no item ids, so general true with ["a"] becomes false.
            this.itemIds = Collections.unmodifiableList(new ArrayList<>(itemIds)); this.general = general && itemIds.isEmpty();
        }

        static Member create(String name, String role, String note, Confirmation confirmation, List<String> itemIds) {
            return new Member(newId(), name, role, note, confirmation, itemIds, itemIds.isEmpty());
        }

        /**
         * When the item list is unchanged, the current general flag is kept. Otherwise an empty
         * list makes the member general, so ["a"] changed to [] yields general true.
         */
        Member withDetails(String name, String role, String note, Confirmation confirmation, List<String> itemIds) {
            return withDetails(name, role, note, confirmation, itemIds, this.itemIds.equals(itemIds) ? general : itemIds.isEmpty());
        }

        Member withDetails(String name, String role, String note, Confirmation confirmation, List<String> itemIds, boolean general) {
            return new Member(id, name, role, note, confirmation, itemIds, general);
        }

        /**
         * A general member counts as assigned to every item.
         */
        boolean assignedTo(String itemId) { return general || itemIds.contains(itemId); }

        private JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", id).put("name", name).put("role", role).put("note", note)
                    .put("confirmation", confirmation.value).put("itemIds", new JSONArray(itemIds)).put("general", general);
        }
    }

    static final class Item {
        final String id; final Type type; final String trackId; final String title; final String key;
        final String intro; final String sectionOrder; final String cue; final int semitones;

        private Item(String id, Type type, String trackId, String title, String key, String intro, String sectionOrder, String cue, int semitones) {
            // Non-song items always carry empty track, key, intro and section order, whatever is
            // passed in.
            this.id = id; this.type = type; this.trackId = type == Type.SONG ? cleaned(trackId, 360) : "";
            // A title that trims to empty falls back to the type's untranslated label.
            String cleanedTitle = cleaned(title, TITLE_LENGTH); this.title = cleanedTitle.isEmpty() ? type.label : cleanedTitle;
            this.key = type == Type.SONG ? cleaned(key, KEY_LENGTH) : "";
            this.intro = type == Type.SONG ? cleaned(intro, DETAIL_LENGTH) : "";
            this.sectionOrder = type == Type.SONG ? cleaned(sectionOrder, DETAIL_LENGTH) : "";
            // Song semitones are clamped, so 9 becomes 6 and -10 becomes -6. Other types always
            // store 0.
            this.cue = cleaned(cue, CUE_LENGTH); this.semitones = type == Type.SONG ? Math.max(MIN_SEMITONES, Math.min(MAX_SEMITONES, semitones)) : 0;
        }

        /**
         * Keeps the id, type and track, so the result can replace this item in place.
         */
        Item withDetails(String title, String key, String intro, String sectionOrder, String cue, int semitones) {
            return new Item(id, type, trackId, title, key, intro, sectionOrder, cue, semitones);
        }

        /**
         * Both the track id and the title are taken from the track, overwriting any edited title.
         */
        Item withTrack(Track track) { return new Item(id, type, track.id, track.title, key, intro, sectionOrder, cue, semitones); }

        /**
         * Changes only the track id and keeps the title; remapTracks uses this.
         */
        private Item withTrackId(String newTrackId) { return new Item(id, type, newTrackId, title, key, intro, sectionOrder, cue, semitones); }

        static Item song(Track track) { return new Item(newId(), Type.SONG, track.id, track.title, "", "", "", "", 0); }

        static Item songReference(String trackId, String title) { return new Item(newId(), Type.SONG, trackId, title, "", "", "", "", 0); }

        static Item step(Type type) { return new Item(newId(), type, "", type.label, "", "", "", "", 0); }

        private JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", id).put("type", type.value).put("trackId", trackId).put("title", title)
                    .put("key", key).put("intro", intro).put("sectionOrder", sectionOrder).put("cue", cue)
                    .put("semitones", semitones);
        }
    }

    /**
     * The name, item list, team and note are changed only through WorshipPlans methods, which save
     * afterwards. The accessors hand out read-only views that still reflect later changes.
     */
    static final class Plan {
        final String id;
        private String name;
        private final List<Item> items;
        private final List<Member> team;
        private String rehearsalNote;

        private Plan(String id, String name, List<Item> items) { this(id, name, items, new ArrayList<>(), ""); }

        private Plan(String id, String name, List<Item> items, List<Member> team, String rehearsalNote) {
            // The lists are stored without copying, so callers pass lists the plan may own from
            // then on.
            this.id = id; this.name = name; this.items = items; this.team = team;
            this.rehearsalNote = cleaned(rehearsalNote, REHEARSAL_NOTE_LENGTH);
        }

        String name() { return name; }
        List<Item> items() { return Collections.unmodifiableList(items); }
        List<Member> team() { return Collections.unmodifiableList(team); }
        String rehearsalNote() { return rehearsalNote; }

        private JSONObject toJson() throws JSONException {
            JSONArray encodedItems = new JSONArray();
            for (Item item : items) encodedItems.put(item.toJson());
            JSONArray encodedTeam = new JSONArray();
            for (Member member : team) encodedTeam.put(member.toJson());
            return new JSONObject().put("id", id).put("name", name).put("items", encodedItems)
                    .put("team", encodedTeam).put("rehearsalNote", rehearsalNote);
        }
    }

    private final SharedPreferences preferences;
    private final List<Plan> plans = new ArrayList<>();

    WorshipPlans(SharedPreferences preferences) {
        this.preferences = preferences;
        // A missing key decodes as an empty array. A malformed stored string throws before any
        // plan is added, so the list simply starts empty. When two plans share an id, the first
        // one wins.
        try {
            JSONArray encoded = new JSONArray(preferences.getString(PREF_KEY, "[]"));
            for (int index = 0; index < encoded.length(); index++) {
                Plan plan = readPlan(encoded.optJSONObject(index));
                if (plan != null && find(plan.id) == null) plans.add(plan);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * The returned list is a copy, but its Plan objects are the live ones.
     */
    List<Plan> all() { return new ArrayList<>(plans); }

    /**
     * Re-reads the stored string through a throwaway instance and refills the same list object, so
     * references to this instance stay valid.
     */
    void reloadSynced() {
        WorshipPlans loaded = new WorshipPlans(preferences);
        plans.clear();
        plans.addAll(loaded.plans);
    }

    Plan find(String id) {
        for (Plan plan : plans) if (plan.id.equals(id)) return plan;
        return null;
    }

    Plan create(String name, List<Item> items) {
        // The items list is copied, so the caller's later changes to it do not reach the plan.
        Plan plan = new Plan(newId(), cleaned(name, NAME_LENGTH), new ArrayList<>(items));
        plans.add(plan); save(); return plan;
    }

    void rename(Plan plan, String name) { plan.name = cleaned(name, NAME_LENGTH); save(); }

    void delete(Plan plan) { if (plans.remove(plan)) save(); }

    void add(Plan plan, Item item) { plan.items.add(item); save(); }

    /**
     * Item does not override equals, so current must be the very instance held in the plan;
     * otherwise nothing happens.
     */
    void replace(Plan plan, Item current, Item replacement) {
        int index = plan.items.indexOf(current);
        if (index < 0) return;
        plan.items.set(index, replacement); save();
    }

    /**
     * Removing an item also strips its id from every member that lists it. General is passed as
     * false so that a member left with no items does not turn into a general member; for example,
     * ["x"] with x removed becomes [] and is assigned to nothing.
     */
    void remove(Plan plan, Item item) {
        if (!plan.items.remove(item)) return;
        for (int index = 0; index < plan.team.size(); index++) {
            Member member = plan.team.get(index);
            if (member.itemIds.contains(item.id)) {
                ArrayList<String> ids = new ArrayList<>(member.itemIds); ids.remove(item.id);
                plan.team.set(index, member.withDetails(member.name, member.role, member.note, member.confirmation, ids, false));
            }
        }
        save();
    }

    /**
     * Returns false without saving when the plan is unknown, the replacement is null or unnamed,
     * the team is full on an add, or current is not in the team. Assignments are filtered to items
     * in the plan and reordered to plan order, so plan items [a, b] with ids [b, z] give [b].
     */
    boolean saveMember(Plan plan, Member current, Member replacement) {
        if (!plans.contains(plan) || replacement == null || replacement.name.isEmpty()) return false;
        ArrayList<String> validIds = new ArrayList<>();
        for (Item item : plan.items) if (replacement.itemIds.contains(item.id)) validIds.add(item.id);
        Member cleaned = replacement.withDetails(replacement.name, replacement.role, replacement.note, replacement.confirmation, validIds, replacement.general);
        if (current == null) {
            // The MAX_TEAM limit applies only to additions; a replacement may be stored even when
            // the team is full.
            if (plan.team.size() >= MAX_TEAM) return false;
            plan.team.add(cleaned);
        } else {
            // Member has no equals override, so current must be the stored instance.
            int index = plan.team.indexOf(current);
            if (index < 0) return false;
            plan.team.set(index, cleaned);
        }
        save(); return true;
    }

    void removeMember(Plan plan, Member member) {
        if (plans.contains(plan) && plan.team.remove(member)) save();
    }

    void setRehearsalNote(Plan plan, String note) {
        if (!plans.contains(plan)) return;
        plan.rehearsalNote = cleaned(note, REHEARSAL_NOTE_LENGTH); save();
    }

    /**
     * newIndex must be an existing position. The item is removed and then inserted there, so
     * moving A to 2 in [A, B, C] gives [B, C, A].
     */
    void move(Plan plan, Item item, int newIndex) {
        int oldIndex = plan.items.indexOf(item);
        if (oldIndex < 0 || newIndex < 0 || newIndex >= plan.items.size() || oldIndex == newIndex) return;
        plan.items.remove(oldIndex); plan.items.add(newIndex, item); save();
    }

    JSONArray exportJson() { return encode(plans); }

    JSONArray exportJson(String id) {
        // An unknown id yields an empty array rather than null.
        Plan plan = find(id); return plan == null ? new JSONArray() : encode(Collections.singletonList(plan));
    }

    /**
     * Entries that fail readPlan or duplicate an existing plan's content are skipped. A plan whose
     * id is already taken is kept under a fresh id with the same content. Storage is written once,
     * and only when something was imported; the count is returned.
     */
    int mergeJson(JSONArray encoded) {
        int imported = 0;
        for (int index = 0; index < encoded.length(); index++) {
            Plan plan = readPlan(encoded.optJSONObject(index));
            if (plan == null || hasSameContent(plan)) continue;
            if (find(plan.id) != null) plan = new Plan(newId(), plan.name, plan.items, plan.team, plan.rehearsalNote);
            plans.add(plan); imported++;
        }
        if (imported > 0) save(); return imported;
    }

    /**
     * Maps each song's old track id to a new one. An id missing from the map cleans to an empty
     * string, which leaves the item unchanged.
     */
    void remapTracks(Map<String, String> newIds) {
        boolean changed = false;
        // Plans whose items all keep their track ids are not rewritten, and storage is written
        // only when at least one item changed.
        for (Plan plan : plans) for (int index = 0; index < plan.items.size(); index++) {
            Item item = plan.items.get(index);
            if (item.type != Type.SONG) continue;
            String newId = cleaned(newIds.get(item.trackId), 360);
            if (!newId.isEmpty() && !newId.equals(item.trackId)) {
                plan.items.set(index, item.withTrackId(newId)); changed = true;
            }
        }
        if (changed) save();
    }

    /**
     * Name, note and list sizes act as quick filters before the items and team are compared as
     * serialized JSON text. Item and member ids are part of that text, but plan ids are not, so a
     * copy under another plan id still matches.
     */
    private boolean hasSameContent(Plan candidate) {
        for (Plan plan : plans) {
            if (!plan.name.equals(candidate.name) || plan.items.size() != candidate.items.size()) continue;
            if (!plan.rehearsalNote.equals(candidate.rehearsalNote) || plan.team.size() != candidate.team.size()) continue;
            try {
                if (plan.toJson().getJSONArray("items").toString().equals(candidate.toJson().getJSONArray("items").toString())
                        && plan.toJson().getJSONArray("team").toString().equals(candidate.toJson().getJSONArray("team").toString())) return true;
            } catch (JSONException ignored) {
            }
        }
        return false;
    }

    /**
     * A JSONException while encoding is rethrown unchecked, so callers such as save never handle
     * it.
     */
    private static JSONArray encode(List<Plan> source) {
        JSONArray encoded = new JSONArray();
        for (Plan plan : source) {
            try { encoded.put(plan.toJson()); } catch (JSONException error) { throw new IllegalStateException(error); }
        }
        return encoded;
    }

    /**
     * The whole list is rewritten on every change; apply commits asynchronously.
     */
    private void save() { preferences.edit().putString(PREF_KEY, exportJson().toString()).apply(); }

    private static Plan readPlan(JSONObject object) {
        if (object == null) return null;
        String id = jsonText(object, "id", 180); String name = jsonText(object, "name", NAME_LENGTH);
        JSONArray encodedItems = object.optJSONArray("items");
        // A plan needs an id, a name and an items array, but the array may be empty.
        if (id.isEmpty() || name.isEmpty() || encodedItems == null) return null;
        List<Item> items = new ArrayList<>(); Set<String> itemIds = new HashSet<>();
        for (int index = 0; index < encodedItems.length(); index++) {
            JSONObject encodedItem = encodedItems.optJSONObject(index);
            if (encodedItem == null) continue;
            String itemId = jsonText(encodedItem, "id", 180); String trackId = jsonText(encodedItem, "trackId", 360);
            WorshipPlans.Type type = WorshipPlans.Type.fromValue(jsonText(encodedItem, "type", 20));
            // An item is skipped when its type is unknown, its id is empty, it is a song without a
            // track id, or its id repeats within the plan. The constructor then clamps and trims
            // the remaining fields.
            if (type == null || itemId.isEmpty() || type == Type.SONG && trackId.isEmpty() || !itemIds.add(itemId)) continue;
            items.add(new Item(itemId, type, trackId, jsonText(encodedItem, "title", TITLE_LENGTH), jsonText(encodedItem, "key", KEY_LENGTH),
                    jsonText(encodedItem, "intro", DETAIL_LENGTH), jsonText(encodedItem, "sectionOrder", DETAIL_LENGTH), jsonText(encodedItem, "cue", CUE_LENGTH), encodedItem.optInt("semitones", 0)));
        }
        List<Member> team = new ArrayList<>(); JSONArray encodedTeam = object.optJSONArray("team"); Set<String> memberIds = new HashSet<>();
        // Members beyond MAX_TEAM valid entries are dropped; entries without an id or name, or
        // with a repeated id, do not count.
        if (encodedTeam != null) for (int index = 0; index < encodedTeam.length() && team.size() < MAX_TEAM; index++) {
            JSONObject encodedMember = encodedTeam.optJSONObject(index); if (encodedMember == null) continue;
            String memberId = jsonText(encodedMember, "id", 120); String memberName = jsonText(encodedMember, "name", MEMBER_NAME_LENGTH);
            if (memberId.isEmpty() || memberName.isEmpty() || !memberIds.add(memberId)) continue;
            List<String> assigned = new ArrayList<>(); JSONArray encodedAssigned = encodedMember.optJSONArray("itemIds");
            if (encodedAssigned != null) for (int itemIndex = 0; itemIndex < encodedAssigned.length(); itemIndex++) {
                // Non-string entries become empty strings, which never match an item id, so they
                // are dropped along with unknown and repeated ids.
                String itemId = encodedAssigned.opt(itemIndex) instanceof String ? encodedAssigned.optString(itemIndex) : "";
                if (itemIds.contains(itemId) && !assigned.contains(itemId)) assigned.add(itemId);
            }
            // A missing general flag defaults to true only when the stored assignment list is
            // absent or empty. The Member constructor still clears it when any assignment
            // survived.
            team.add(new Member(memberId, memberName, jsonText(encodedMember, "role", ROLE_LENGTH), jsonText(encodedMember, "note", MEMBER_NOTE_LENGTH),
                    Confirmation.fromValue(jsonText(encodedMember, "confirmation", 20)), assigned, encodedMember.optBoolean("general", encodedAssigned == null || encodedAssigned.length() == 0)));
        }
        return new Plan(id, name, items, team, jsonText(object, "rehearsalNote", REHEARSAL_NOTE_LENGTH));
    }

    /**
     * Only string values are read; numbers, booleans or JSON null give an empty string instead of
     * being converted.
     */
    private static String jsonText(JSONObject object, String key, int maxLength) {
        return object.opt(key) instanceof String ? cleaned(object.optString(key), maxLength) : "";
    }

    /**
     * Null becomes empty. The value is trimmed, cut to the limit and trimmed again, so "  ab c "
     * with limit 3 gives "ab".
     */
    private static String cleaned(String value, int maxLength) {
        if (value == null) return ""; String result = value.trim();
        return result.length() <= maxLength ? result : result.substring(0, maxLength).trim();
    }

    /**
     * Every plan, item and member created here gets a random UUID string as its id.
     */
    private static String newId() { return UUID.randomUUID().toString(); }
}
