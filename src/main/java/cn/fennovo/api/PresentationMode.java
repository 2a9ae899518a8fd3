package cn.fennovo.api;

/**
 * Answer a presentation provider gives: pass, interface only, or interface plus map.
 */
public enum PresentationMode {
    PASS,
    UI_ONLY,
    UI_AND_MAP
}
