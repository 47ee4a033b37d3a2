/*
 * Keeps a versioned JSON store of keyed records that devices change independently and then merge,
 * using per-device vector clocks. A container is {schema:1, records:{key:record}}, and each record
 * holds a "versions" array plus a summary (clock, device, v, value) taken from its winning
 * version. update() writes one new version, merge() unions two containers key by key, and
 * recordMap()/visible()/materialize() expose concurrent losing values as separate conflict-copy
 * records. Every public entry point re-validates or re-normalizes its input and builds new JSON
 * objects, so callers never receive the objects they passed in. Any rule violation throws the same
 * IOException built by invalid().
 */
package com.prilevik.worship;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Deep, pure container merge rules. Any corrupt container fails; all construction is copy-on-validate. */
final class SyncRecords {
    /**
     * Upper bounds enforced everywhere: record count per container, serialized UTF-8 size (8 MiB),
     * distinct devices per vector clock, and versions kept per record.
     */
    static final int MAX_RECORDS = 20_000; private static final int MAX_BYTES = 8_388_608, MAX_DEVICES = 128, MAX_VERSIONS = 64;
    /**
     * 2^53−1, the largest integer a double holds exactly; clocks above it are rejected by
     * number().
     */
    static final long MAX_CLOCK = 9_007_199_254_740_991L; private SyncRecords() {}
    /**
     * A JSONException here would mean building two fixed fields failed, so it is rethrown
     * unchecked rather than as invalid input.
     */
    static JSONObject empty() { try { return new JSONObject().put("schema",1).put("records",new JSONObject()); } catch (JSONException e) { throw new IllegalStateException(e); } }

    /**
     * Checks a whole container in strict mode and returns a rebuilt copy with normalized records;
     * JSONException and IllegalArgumentException (for example a non-finite number in canonical())
     * become invalid().
     */
    static JSONObject validate(JSONObject raw) throws IOException { try {
        if (raw == null || number(raw.opt("schema"),1,1)!=1 || !(raw.opt("records") instanceof JSONObject)) throw invalid();
        JSONObject input = raw.getJSONObject("records"); if (input.length()>MAX_RECORDS) throw invalid(); JSONObject output=new JSONObject();
        // Strict normalization also rejects a record whose stored summary fields disagree with
        // what its versions produce.
        for (String k:keys(input)) { validKey(k); if(!(input.opt(k) instanceof JSONObject)) throw invalid(); output.put(k,normalizeRecord(input.getJSONObject(k),true)); }
        // The size limit is applied to the rebuilt container, not to the raw input.
        JSONObject result=empty().put("records",output); if(result.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length>MAX_BYTES) throw invalid(); return result;
    } catch (JSONException | IllegalArgumentException e){ throw invalid(); } }

    /**
     * Produces a one-version record that causally supersedes every version in root, or starts a
     * fresh history when root is null; a null value records a deletion.
     */
    static JSONObject update(JSONObject root, Object value, String device, long localClock) throws IOException { validDevice(device); if(localClock<1||localClock>MAX_CLOCK) throw invalid(); try {
        JSONObject vector = root==null ? new JSONObject() : copy(normalizeRecord(root,true).getJSONObject("v")); long old=vector.optLong(device,0); if(old>=MAX_CLOCK) throw invalid();
        // next ends up above every existing entry, not just this device's. Example: vector
        // {a:3,b:5}, device a, localClock 1 gives max(1,4)=4, then 4 against a:3+1, then 6 against
        // b:5+1, so a becomes 6 and the vector is {a:6,b:5}.
        long next=Math.max(localClock,old+1); for(String k:keys(vector)){ long x=vector.getLong(k); if(x>=MAX_CLOCK) throw invalid(); next=Math.max(next,x+1);} vector.put(device,next);
        if(vector.length()>MAX_DEVICES||next>MAX_CLOCK) throw invalid();
        // The clock equals the device's own vector entry, which parseVersion requires.
        JSONObject version=new JSONObject().put("clock",next).put("device",device).put("v",vector).put("value",value==null?JSONObject.NULL:cloneValue(value));
        return fromVersions(Collections.singletonList(parseVersion(version)));
    } catch (JSONException e){ throw invalid(); }}

    /**
     * Both sides are validated first, so a corrupt input fails the merge instead of being partly
     * absorbed.
     */
    static JSONObject merge(JSONObject a, JSONObject b) throws IOException { JSONObject left=validate(a),right=validate(b); try {
        JSONObject ar=left.getJSONObject("records"), br=right.getJSONObject("records"); Set<String> keys=new HashSet<>(keys(ar)); keys.addAll(keys(br));
        if(keys.size()>MAX_RECORDS) throw invalid(); List<String> order=new ArrayList<>(keys); Collections.sort(order); JSONObject out=new JSONObject();
        // Versions of a key from both sides are pooled, and frontier() drops duplicates and
        // dominated ones. Keys are visited in sorted order, so the output does not depend on
        // argument order.
        for(String k:order){ List<Version> all=new ArrayList<>(); if(ar.has(k)) all.addAll(versions(ar.getJSONObject(k))); if(br.has(k)) all.addAll(versions(br.getJSONObject(k))); out.put(k,fromVersions(frontier(all)));}
        // Validating the result enforces the record and byte limits on the combined container.
        return validate(empty().put("records",out));
    } catch (JSONException e){ throw invalid(); }}

    /**
     * Records whose winning value is null (deleted) are left out, while conflict copies from
     * recordMap() are included.
     */
    static Map<String,Object> visible(JSONObject root) throws IOException { Map<String,Object> result=new LinkedHashMap<>();
        for(Map.Entry<String,JSONObject> e:recordMap(root).entrySet()){ Object value=e.getValue().opt("value"); if(!isNull(value)) result.put(e.getKey(),cloneValue(value)); }
        return result;
    }

    /**
     * Returns the stored records in key order plus a derived record for each distinct non-null
     * value a losing concurrent version holds.
     */
    static Map<String,JSONObject> recordMap(JSONObject raw) throws IOException { JSONObject root=validate(raw); try {
        JSONObject container=root.getJSONObject("records"); Map<String,JSONObject> visible=new TreeMap<>();
        // Favorite records never produce copies. A copy is skipped if its derived key is already
        // stored, which happens after materialize(). Values equal to the winner or to an earlier
        // loser are skipped through canonical().
        for(String key:keys(container)) visible.put(key,container.getJSONObject(key));
        // Concurrent non-null values other than the winner surface as separate conflict-copy records.
        for(String key:keys(container)) { if(key.startsWith("favorite:")) continue; JSONObject record=container.getJSONObject(key); Set<String> seen=new HashSet<>(); seen.add(canonical(record.get("value"))); for(Version v:versions(record)) { if(isNull(v.value) || !seen.add(canonical(v.value))) continue; String copyKey=conflictKey(key,v); if(container.has(copyKey)) continue; JSONObject copyValue=copiedValue(key,copyKey,v.value); visible.put(copyKey,fromVersions(Collections.singletonList(new Version(v.clock,v.device,copy(v.vector),copyValue)))); }} if(visible.size()>MAX_RECORDS) throw invalid(); return new LinkedHashMap<>(visible);
    } catch(JSONException e){ throw invalid(); }}

    /**
     * Uses a stored record directly when present. Otherwise the key may name a derived conflict
     * copy, so the full recordMap() is built and null returned if nothing matches.
     */
    static JSONObject recordFor(JSONObject raw,String key) throws IOException { validKey(key); if(raw==null || number(raw.opt("schema"),1,1)!=1 || raw.optJSONObject("records")==null) throw invalid(); JSONObject stored=raw.optJSONObject("records").optJSONObject(key); if(stored!=null) return normalizeRecord(stored,true); return recordMap(raw).get(key); }
    /**
     * Writes derived conflict copies into the stored records so they become ordinary records.
     * validate() has returned a new object, so changing it leaves raw untouched.
     */
    static JSONObject materialize(JSONObject raw) throws IOException { JSONObject root=validate(raw); try{ JSONObject records=root.getJSONObject("records"); for(Map.Entry<String,JSONObject> e:recordMap(root).entrySet()) if(!records.has(e.getKey())) records.put(e.getKey(),e.getValue()); return validate(root); }catch(JSONException x){throw invalid();} }
    /**
     * Lenient on purpose: no validation, and missing or malformed parts count as 0. Returns the
     * highest entry in any record's vector, for example 0 for a null or empty container.
     */
    static long maxClock(JSONObject raw){ JSONObject records=raw==null?null:raw.optJSONObject("records"); if(records==null) return 0; long highest=0; for(String k:keys(records)){ JSONObject rec=records.optJSONObject(k); JSONObject vector=rec==null?null:rec.optJSONObject("v"); if(vector!=null) for(String d:keys(vector)) highest=Math.max(highest,vector.optLong(d,0)); } return highest; }
    static boolean same(Object a,Object b){ return canonical(a).equals(canonical(b)); }
    /**
     * Produces a deterministic JSON text with object keys sorted, so equal values compare equal
     * whatever their insertion order; same(), hash(), dedupe and ordering all rely on it.
     */
    static String canonical(Object value){ if(isNull(value)) return "null"; if(value instanceof JSONObject){ JSONObject o=(JSONObject)value; StringBuilder b=new StringBuilder("{"); boolean first=true; for(String k:keys(o)){ if(!first) b.append(','); first=false; b.append(JSONObject.quote(k)).append(':').append(canonical(o.opt(k))); } return b.append('}').toString(); }
        if(value instanceof JSONArray){ JSONArray a=(JSONArray)value; StringBuilder b=new StringBuilder("["); for(int i=0;i<a.length();i++){ if(i>0) b.append(','); b.append(canonical(a.opt(i))); } return b.append(']').toString(); }
        // Other types such as Boolean fall through to toString().
        if(value instanceof String) return JSONObject.quote((String)value); if(value instanceof Number){ try { return JSONObject.numberToString((Number)value); } catch(JSONException e){ throw new IllegalArgumentException("Non-finite JSON number", e); } } return value.toString(); }
    /**
     * Lowercase hex SHA-256 of the canonical form, two characters per digest byte.
     */
    static String hash(Object value){ try { byte[] digest=MessageDigest.getInstance("SHA-256").digest(canonical(value).getBytes(java.nio.charset.StandardCharsets.UTF_8)); char[] hexDigits={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'}; char[] hex=new char[digest.length<<1]; for(int i=0;i<digest.length;i++){ int v=digest[i]&255; hex[i<<1]=hexDigits[v>>>4]; hex[(i<<1)+1]=hexDigits[v&15]; } return new String(hex); } catch(NoSuchAlgorithmException e){ throw new IllegalStateException(e); } }

    /**
     * Accepts either a record with a "versions" array (1 to MAX_VERSIONS entries) or a bare
     * single-version object. When strict, the raw summary must equal what fromVersions() derives.
     * Every caller in this class passes true.
     */
    private static JSONObject normalizeRecord(JSONObject raw, boolean strict) throws IOException { try { List<Version> versions; if(raw.has("versions")){ JSONArray array=raw.optJSONArray("versions"); if(array==null||array.length()<1||array.length()>MAX_VERSIONS) throw invalid(); versions=new ArrayList<>(); for(int i=0;i<array.length();i++){ if(!(array.opt(i) instanceof JSONObject)) throw invalid(); versions.add(parseVersion(array.getJSONObject(i))); } } else versions=Collections.singletonList(parseVersion(raw)); JSONObject normalized=fromVersions(frontier(versions)); if(strict && (!same(raw.opt("value"),normalized.get("value"))||!same(raw.opt("v"),normalized.get("v"))||number(raw.opt("clock"),1,MAX_CLOCK)!=normalized.getLong("clock")||!normalized.getString("device").equals(raw.opt("device")))) throw invalid(); return normalized; } catch(JSONException e){ throw invalid(); } }
    /**
     * Assumes an already normalized record; only parses its versions without trimming them to the
     * frontier.
     */
    private static List<Version> versions(JSONObject record) throws IOException { try { JSONArray array=record.getJSONArray("versions"); List<Version> result=new ArrayList<>(); for(int i=0;i<array.length();i++) result.add(parseVersion(array.getJSONObject(i))); return result; } catch(JSONException e){ throw invalid(); } }
    /**
     * Each vector entry must lie in 1..clock and the writing device's own entry must equal clock.
     * Values are limited to a JSON object, true or null, so false is rejected.
     */
    private static Version parseVersion(JSONObject raw) throws IOException { try { long clock=number(raw.opt("clock"),1,MAX_CLOCK); if(!(raw.opt("device") instanceof String)) throw invalid(); String device=raw.getString("device"); validDevice(device); JSONObject vector=raw.optJSONObject("v"); if(vector==null||vector.length()==0||vector.length()>MAX_DEVICES) throw invalid(); JSONObject copy=new JSONObject(); for(String key:keys(vector)){ validDevice(key); copy.put(key,number(vector.opt(key),1,clock)); } if(number(copy.opt(device),1,MAX_CLOCK)!=clock||!raw.has("value")) throw invalid(); Object value=raw.get("value"); if(!(value instanceof JSONObject||value instanceof Boolean||isNull(value))||(value instanceof Boolean&&!Boolean.TRUE.equals(value))) throw invalid(); return new Version(clock,device,copy,cloneValue(value)); } catch(JSONException e){ throw invalid(); } }
    // Keeps only versions not dominated by another; equal vectors are resolved by compare().
    private static List<Version> frontier(List<Version> versions) throws IOException { List<Version> unique=new ArrayList<>(); Set<String> seen=new HashSet<>(); for(Version v:versions) if(seen.add(canonical(v.json()))) unique.add(v); List<Version> result=new ArrayList<>(); for(Version v:unique){ boolean dominated=false; for(Version o:unique) if(v!=o){ int c=causal(o.vector,v.vector); if(c>0 || (c==0 && same(o.vector,v.vector)&&compare(o,v)>0)){dominated=true;break;} } if(!dominated)result.add(v);} if(result.isEmpty()||result.size()>MAX_VERSIONS) throw invalid(); Collections.sort(result,SyncRecords::compare); return result; }
    /**
     * Returns 1 if left is ahead on some device and behind on none, -1 for the reverse, and 0 for
     * equal or concurrent vectors; absent entries count as 0. Example: {a:2,b:1} vs {a:1,b:1}
     * gives 1, and {a:2} vs {b:1} gives 0.
     */
    private static int causal(JSONObject left,JSONObject right){ Set<String> keys=new HashSet<>(keys(left)); keys.addAll(keys(right)); boolean leftAhead=false,rightAhead=false; for(String k:keys){ long x=left.optLong(k,0),y=right.optLong(k,0); leftAhead|=x>y; rightAhead|=x<y; } return leftAhead&&!rightAhead?1:(rightAhead&&!leftAhead?-1:0); }
    /**
     * The head is the greatest version under compare() and supplies the summary fields. The
     * summary vector is the entrywise maximum over all kept versions.
     */
    private static JSONObject fromVersions(List<Version> list) throws IOException { try { if(list.isEmpty()) throw invalid(); List<Version> versions=new ArrayList<>(list); Collections.sort(versions,SyncRecords::compare); Version head=versions.get(versions.size()-1); JSONObject vector=new JSONObject(); JSONArray all=new JSONArray(); for(Version v:versions){ all.put(v.json()); for(String k:keys(v.vector)) vector.put(k,Math.max(vector.optLong(k,0),v.vector.getLong(k))); } if(vector.length()>MAX_DEVICES) throw invalid(); return new JSONObject().put("clock",head.clock).put("device",head.device).put("v",vector).put("value",cloneValue(head.value)).put("versions",all);} catch(JSONException e){ throw invalid(); } }
    /**
     * Null values sort after non-null ones, so a deletion heads a record over concurrent edits.
     * Otherwise the order goes by clock, then device, value and vector text, giving a total order.
     */
    private static int compare(Version a,Version b){ if(isNull(a.value)!=isNull(b.value)) return isNull(a.value)?1:-1; int r=Long.compare(a.clock,b.clock); if(r==0)r=a.device.compareTo(b.device); if(r==0)r=canonical(a.value).compareTo(canonical(b.value)); return r==0?canonical(a.vector).compareTo(canonical(b.vector)):r; }
    /**
     * Keeps the original prefix with its colon and appends a name-based UUID of the key and
     * canonical value, so every device derives the same copy key for the same conflict.
     */
    private static String conflictKey(String key,Version v){ String body="praise-sync-conflict-v1\n"+key+"\n"+canonical(v.value); return key.substring(0,key.indexOf(':')+1)+UUID.nameUUIDFromBytes(body.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString(); }
    /**
     * The copy's id becomes the new key's suffix. For playlist and plan names a fixed suffix is
     * appended, truncating the name so the total stays within 80 UTF-16 chars.
     */
    private static JSONObject copiedValue(String originalKey,String copyKey,Object value) throws IOException { if(!(value instanceof JSONObject)) throw invalid(); try { JSONObject result=copy((JSONObject)value); result.put("id",copyKey.substring(copyKey.indexOf(':')+1)); if(originalKey.startsWith("playlist:")||originalKey.startsWith("plan:")){ String name=result.optString("name","未命名"); String suffix="（同步冲突副本）"; result.put("name",(name.length()+suffix.length()>80?name.substring(0,80-suffix.length()):name)+suffix); } return result; } catch(JSONException e){ throw invalid(); } }
    /**
     * The key must be prefix:suffix with a known prefix and a non-empty suffix. Suffix limits are
     * favorite 360, ink 36, songlink 200 and others 180. The suffix may have no surrounding
     * whitespace or control characters, and an ink suffix must be a UUID in its exact lowercase
     * string form.
     */
    private static void validKey(String key) throws IOException { int index=key==null?-1:key.indexOf(':'); if(index<=0||index==key.length()-1) throw invalid(); String prefix=key.substring(0,index), suffix=key.substring(index+1); int limit="favorite".equals(prefix)?360:("ink".equals(prefix)?36:("songlink".equals(prefix)?200:180)); if(!("favorite".equals(prefix)||"playlist".equals(prefix)||"plan".equals(prefix)||"ink".equals(prefix)||"songlink".equals(prefix)||"chord".equals(prefix))||suffix.length()>limit||!suffix.equals(suffix.trim())) throw invalid(); for(int i=0;i<suffix.length();i++) if(Character.isISOControl(suffix.charAt(i))) throw invalid(); if("ink".equals(prefix)) try { if(!UUID.fromString(suffix).toString().equals(suffix)) throw invalid(); } catch(IllegalArgumentException e){ throw invalid(); } }
    private static void validDevice(String device) throws IOException { if(device==null||!device.matches("[A-Za-z0-9_.-]{1,64}")) throw invalid(); }
    /**
     * Rejects non-numbers, NaN, infinities, fractions and values outside [min,max]; d!=l also
     * catches doubles that do not survive conversion to long.
     */
    private static long number(Object value,long min,long max) throws IOException { if(!(value instanceof Number)) throw invalid(); Number n=(Number)value; double d=n.doubleValue(); long l=n.longValue(); if(Double.isNaN(d)||Double.isInfinite(d)||d!=l||l<min||l>max) throw invalid(); return l; }
    /**
     * Copies are made through a JSON round trip, so returned values share no objects with the
     * input.
     */
    private static Object cloneValue(Object value) throws IOException { if(isNull(value)) return JSONObject.NULL; if(value instanceof JSONObject) return copy((JSONObject)value); if(value instanceof Boolean) return value; throw invalid(); }
    private static JSONObject copy(JSONObject value) throws IOException { String json=value.toString(); if(json==null) throw invalid(); try{return new JSONObject(json);}catch(JSONException e){throw invalid();} }
    private static boolean isNull(Object value){ return value==null||value==JSONObject.NULL; }
    /**
     * Sorted keys keep iteration, serialization and comparison deterministic.
     */
    private static List<String> keys(JSONObject object){ List<String> result=new ArrayList<>(); Iterator<String> i=object.keys(); while(i.hasNext()) result.add(i.next()); Collections.sort(result); return result; }
    /**
     * Version.json() puts the vector and value in by reference, so callers that need independence
     * copy what it returns.
     */
    private static IOException invalid(){ return new IOException(tr("同步资料格式无效或超出上限")); } private static String tr(String s){return I18n.t("SyncRecords",s);} private static final class Version { final long clock; final String device; final JSONObject vector; final Object value; Version(long clock,String device,JSONObject vector,Object value){this.clock=clock;this.device=device;this.vector=vector;this.value=value;} JSONObject json(){try{return new JSONObject().put("clock",clock).put("device",device).put("v",vector).put("value",value);}catch(JSONException e){throw new IllegalStateException(e);}} }
}
