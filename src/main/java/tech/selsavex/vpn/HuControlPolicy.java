/*
 * Validates control requests by method name against fixed key sets and value shapes, and cleans
 * display names. Every rejection surfaces as IllegalArgumentException: unknown methods give
 * HU_METHOD, all other failures go through require and give HU_REQUEST.
 */
package tech.selsavex.vpn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class HuControlPolicy {
    public static final String SCHEMA = "axm.vpn.hu/1";
    private HuControlPolicy() {}
    private static Set<String> keys(String...v){return new HashSet<>(Arrays.asList(v));}
    // Validates the request body for the given method; throws IllegalArgumentException on any mismatch.
    public static void check(String method, Map<String,Object> body){
        Set<String> names=body.keySet();
        // These methods take no parameters, so any key rejects the body.
        if(method.equals("HU_STATE")||method.equals("HU_SERVERS")||method.equals("HU_CONNECT")||method.equals("HU_DISCONNECT")){require(names.isEmpty());return;}
        // The key set must match exactly; id allows 1 to 96 letters, digits, underscores or
        // hyphens.
        if(method.equals("HU_SELECT")){require(names.equals(keys("revision","id","reconnect"))&&hash(body.get("revision"))&&body.get("id") instanceof String id&&id.matches("[A-Za-z0-9_-]{1,96}")&&body.get("reconnect") instanceof Boolean);return;}
        if(!method.equals("HU_SETTINGS"))throw new IllegalArgumentException("HU_METHOD");
        Set<String> allowed=keys("revision","mode","bootRestore","connectOnOpen","localDirect");
        // hash(null) is false, so revision is mandatory, and size above one demands another
        // setting: {revision} alone fails.
        require(names.size()>1&&allowed.containsAll(names)&&hash(body.get("revision")));
        for(String key:names) {
            Object v = body.get(key);
            if (key.equals("revision")) continue;
            else if (key.equals("mode")) require(v instanceof String s && keys("axm", "vpn", "custom").contains(s));
            else require(v instanceof Boolean);
        }
    }
    // A revision is a lowercase hex SHA-256 digest.
    public static boolean hash(Object v){return v instanceof String s&&s.matches("[0-9a-f]{64}");}
    public static boolean huVersion(long version) {
        return version == 185L || version == 187L;
    }
    /**
     * Passes only when expected is a well-formed revision equal to actual and every flag is true
     * except busy, which must be false.
     */
    public static void selectable(String expected,String actual,boolean fresh,boolean own,boolean available,boolean supported,boolean busy){require(hash(expected)&&expected.equals(actual)&&fresh&&own&&available&&supported&&!busy);}
    // Sanitizes a display name: hides anything that looks like a link or key, strips control and bidi override characters.
    public static String text(String value,int limit){
        if(value==null) return "";
        if(value.contains("://")||value.contains("axmv_")||value.contains("axmg_")) return "VPN-сервер";
        StringBuilder out=new StringBuilder();
        // limit counts kept characters before trimming, so the result may be shorter; zero or
        // negative limit yields an empty string.
        for(int i=0;i<value.length()&&out.length()<limit;++i){
            char c=value.charAt(i);
            if(!Character.isISOControl(c)&&c!='\u202a'&&c!='\u202b'&&c!='\u202d'&&c!='\u202e'&&c!='\u202c')
                out.append(c);
        }
        return out.toString().trim();
    }
    private static void require(boolean ok){if(!ok)throw new IllegalArgumentException("HU_REQUEST");}
}
