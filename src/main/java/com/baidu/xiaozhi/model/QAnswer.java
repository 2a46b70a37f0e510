/*
 * Models one answer read from a JSON response and turns it into text for display. parse checks the
 * envelope, reads the type from the data object and fills fields by type; the display methods then
 * pick strings by that type. Answers longer than 150 characters are cut to 150 and given a suffix.
 */
package com.baidu.xiaozhi.model;

import android.content.Context;

import com.baidu.xiaozhi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QAnswer {
    public String question = "";
    /**
     * Stays -1 until parse reads a type; both display methods return an empty string for types
     * they do not handle.
     */
    public int type = -1;
    public String answer = "";
    public String url = "";
    public String miknowUrl = "";
    public String srs = "";
    public String rawJson = "";

    /**
     * Uses optString, so missing keys become empty strings rather than errors; url comes from
     * titleUrl here.
     */
    public static QAnswer fillAnswerFields(QAnswer answer, JSONObject jobj) {
        answer.answer = jobj.optString("answer");
        answer.url = jobj.optString("titleUrl");
        answer.miknowUrl = jobj.optString("miknowUrl");
        return answer;
    }

    /**
     * Throws JSONException unless errNo is present and zero and data holds an object with a type.
     * Example: {errNo:0,data:{type:4,srs:x,answers:[{answer:y}]}} gives type 4, srs x and answer
     * y.
     */
    public static QAnswer parse(String json) throws JSONException {

        JSONObject jobj = new JSONObject(json);
        if (jobj.has("errNo") && jobj.getInt("errNo") == 0
                && jobj.has("data")) {
            jobj = jobj.getJSONObject("data");

            QAnswer qanswer = new QAnswer();
            if (jobj.has("type")) {
                qanswer.type = jobj.getInt("type");
                // Keeps the whole response, envelope included, not just the data object.
                qanswer.rawJson = json;
                switch (qanswer.type) {
                    case 2:
                        // Type 2 fills no fields and is renumbered to 5, which the display methods
                        // show as the no-answer message.
                        qanswer.type = 5;
                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                        fillAnswerFields(qanswer, jobj);
                        break;
                    case 4:
                        fillUrlFields(qanswer, jobj);
                        break;
                    default:
                        break;
                }
                clearAnswerForHint(qanswer);
                return qanswer;
            }
        }
        throw new JSONException("Parse QBaseAnswer Error!");
    }

    /**
     * For type 3, the answer text is dropped; both display methods show a fixed hint string for
     * that type.
     */
    private static void clearAnswerForHint(QAnswer qanswer) {
        switch (qanswer.type) {
            case 3:
                qanswer.answer = "";
            default:
                break;
        }
    }

    /**
     * Only the first element of answers is read; an empty or absent array leaves answer empty.
     */
    private static QAnswer fillUrlFields(QAnswer qanswer, JSONObject jobj) throws JSONException {
        qanswer.srs = jobj.optString("srs");
        qanswer.url = jobj.optString("url");
        if (jobj.has("answers")) {
            JSONArray ansarr = jobj.getJSONArray("answers");
            if (ansarr.length() > 0) {
                jobj = ansarr.getJSONObject(0);
                qanswer.answer = jobj.optString("answer");
            }
        }
        return qanswer;
    }

    /**
     * Long answers are followed by a see-details string. For type 5, the last three characters of
     * the no-answer string are removed.
     */
    public String getDisplayText(Context context) {
        String text = "";
        switch (type) {
            case 5:
                String raw = context.getString(R.string.xz_no_answer);
                text = raw.substring(0, raw.length() - "...".length());
                break;

            case 6:
                text = isLongAnswer()
                        ? answer.substring(0, 150) +
                        context.getString(R.string.xz_etc_click_see_details)
                        : answer;
                break;

            case 4:
                // Type 4 starts with the quoted srs text and then appends the answer with the same
                // 150-character cut.
                text = context.getString(R.string.xz_do_you_ask_for_speak) +
                        "\"" + srs + "\"";
                text += isLongAnswer() ? answer.substring(0, 150) +
                        context.getString(R.string.xz_etc_click_see_details)
                        : answer;
                break;

            case 3:
                text = context.getString(R.string.xz_this_may_help_you);
                break;

            case 1:
                text = isLongAnswer() ? answer.substring(0, 150) +
                        context.getString(R.string.xz_etc_click_see_details)
                        : answer;
                break;
        }
        return text;
    }

    /**
     * Example: a 151-character answer is long and shows its first 150 characters; an answer of
     * exactly 150 is shown whole.
     */
    public boolean isLongAnswer() {
        return answer.length() > 150;
    }

    /**
     * Chooses text by type like getDisplayText, but long answers end with three dots, the
     * no-answer string is used whole, and type 4 has no srs prefix.
     */
    public String getShortText(Context context) {
        String text = "";

        switch (type) {
            case 5:
                text = context.getString(R.string.xz_no_answer);
                break;

            case 6:
                text = isLongAnswer() ? answer.substring(0, 150) + "..."
                        : answer;
                break;

            case 4:
                text = isLongAnswer() ? answer.substring(0, 150) + "..."
                        : answer;
                break;

            case 3:
                text = context.getString(R.string.xz_this_may_help_you);
                break;

            case 1:
                text = isLongAnswer() ? answer.substring(0, 150) + "..."
                        : answer;
                break;
        }
        return text;
    }
}
