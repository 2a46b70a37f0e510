/*
 * Mutable holder that pairs a text result with a raw list of candidates.
 */
package com.baidu.voicerecognition.android;

import java.util.ArrayList;

class ResultHolder
{

    public ResultHolder()
    {
    }

    public String text;
    public ArrayList candidates;
}
