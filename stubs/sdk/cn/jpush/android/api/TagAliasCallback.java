/*
 * Stand-in for JPush's TagAliasCallback (cn.jpush.android.api), which is not served by Maven
 * Central: the answer to JPushInterface.setAlias.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
