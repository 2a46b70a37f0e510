package com.velvalia.tts;

/**
 * Has no members, and no shown code refers to it.
 */
public class Placeholder {
}
