/*
 * Holds one chat room's details, built from a JSON object.
 */
package com.fenvilin.imfull

import org.json.JSONObject

data class RoomInfo(val id:String, val name:String, val hostName:String, val aiIn:Boolean, val iAmHost:Boolean, val members:List<Profile>, val type:String="group", val desc:String="", val memberCount:Int=0, val myStatus:String="none", val applicantCount:Int=0, val applicants:List<Applicant> = emptyList()) {
    /**
     * A null object gives an empty room; missing counts fall back to the sizes of the parsed
     * member and applicant lists, and an empty type or myStatus becomes "group" or "none".
     */
    companion object { fun fromJson(o:JSONObject?):RoomInfo { if(o==null) return RoomInfo("","","",false,false,emptyList()); val ml=(o.optJSONArray("members")?.toProfileList()?: emptyList()); val al=(o.optJSONArray("applicants")?.toApplicantList()?: emptyList()); return RoomInfo(o.optString("id"), o.optString("name"), o.optString("hostName"), o.optBoolean("aiIn",false), o.optBoolean("iAmHost",false), ml, o.optString("type").ifEmpty{"group"}, o.optString("desc"), o.optInt("memberCount", ml.size), o.optString("myStatus").ifEmpty{"none"}, o.optInt("applicantCount", al.size), al) } }
}
