package com.velvalia.tts;

/**
 * Has no members, and nothing refers to it.
 */
public class Placeholder {
}
