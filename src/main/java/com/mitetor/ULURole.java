/*
 * Holds a game role's fields as plain setters fill them. toString writes those fields as a
 * JSONObject, and each field has a JSON key of the same name.
 */
package com.mitetor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏角色信息；toString() 为角色的 JSON 文本
 */
public class ULURole {
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;
    private int vipLevel;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a field that was never set is
            // left out of the text instead of written as null.
            json.put("roleId", roleId);
            json.put("roleName", roleName);
            // roleLevel stays text, so "12" is written as "roleLevel":"12".
            json.put("roleLevel", roleLevel);
            json.put("serverId", serverId);
            json.put("serverName", serverName);
            // vipLevel is an int and defaults to 0, so it always appears, for example
            // "vipLevel":0.
            json.put("vipLevel", vipLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
