/*
 * Hashes the event time, the user id and the session id into one MD5 string, with xorDecode
 * separators placed in one of three layouts picked by the uid's length. The payload factory stores
 * the result as each record's checksum.
 */
package com.quavatro.ingkee.tracker.checksum;

import android.text.TextUtils;

import com.quavatro.ingkee.tracker.model.TrackerMd5Utils;

public class SessionChecksum
{
    /**
     * Three layouts: a uid longer than 4 characters gives time+uid+sep+session. A null or empty
     * uid gives time+sep+session+sep. A uid of 1 to 4 characters gives time+uid+sep+session+sep.
     * For example, time 1000 and uid "12345" hash "100012345", a separator, then the session.
     */
    public static String computeChecksum(long time, String uid, String session)
    {
        StringBuilder stringBuilder = new StringBuilder();
        if (TextUtils.isEmpty(uid) || uid.length() > 4)
        {
            if (!TextUtils.isEmpty(uid) && uid.length() > 4)
            {
                stringBuilder.append(String.valueOf(time));
                stringBuilder.append(uid);
                stringBuilder.append(xorDecode(""));
                stringBuilder.append(session);
            }
            else
            {
                stringBuilder.append(String.valueOf(time));
                stringBuilder.append(xorDecode(""));
                stringBuilder.append(session);
                stringBuilder.append(xorDecode(""));
            }
        }
        else
        {
            stringBuilder.append(String.valueOf(time));
            stringBuilder.append(uid);
            stringBuilder.append(xorDecode(""));
            stringBuilder.append(session);
            stringBuilder.append(xorDecode(""));
        }
        return TrackerMd5Utils.encode(stringBuilder.toString().getBytes());
    }

    /**
     * XORs each char with 20000, so the output has the same length and applying the method twice
     * returns the input.
     */
    public static String xorDecode(String str)
    {
        char[] cs = str.toCharArray();
        for (int i = 0; i < cs.length; i++)
        {
            cs[i] = (char) (cs[i] ^ 20000);
        }
        return new String(cs);
    }
}
