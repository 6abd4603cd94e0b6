/*
 * Injected at the end of an article popup's body. The app replaces [[FONTSIZE]] with the saved
 * article text size (e.g. "26px"). setFontSizeTo(size) is called by the app when another popup
 * changes the size. Elements with the ids "btnIncreaseTextSize" / "btnDecreaseTextSize" step the
 * size by 2px, apply it and report the new size to the app through window.Android.
 */
var PS_TEXT_SIZE_STEP = 2;
var PS_TEXT_SIZE_MIN = 12;
var PS_TEXT_SIZE_MAX = 60;

function setFontSizeTo(size) {
    if (size) {
        document.body.style.fontSize = size;
    }
}

function psCurrentTextSize() {
    var size = parseInt(document.body.style.fontSize, 10);
    return isNaN(size) ? parseInt("[[FONTSIZE]]", 10) || 26 : size;
}

function increaseTextSize() {
    var size = Math.min(psCurrentTextSize() + PS_TEXT_SIZE_STEP, PS_TEXT_SIZE_MAX) + "px";
    setFontSizeTo(size);
    if (window.Android) {
        window.Android.increaseTextSize(size);
    }
}

function decreaseTextSize() {
    var size = Math.max(psCurrentTextSize() - PS_TEXT_SIZE_STEP, PS_TEXT_SIZE_MIN) + "px";
    setFontSizeTo(size);
    if (window.Android) {
        window.Android.decreaseTextSize(size);
    }
}

(function () {
    setFontSizeTo("[[FONTSIZE]]");
    var up = document.getElementById("btnIncreaseTextSize");
    var down = document.getElementById("btnDecreaseTextSize");
    if (up) {
        up.onclick = increaseTextSize;
    }
    if (down) {
        down.onclick = decreaseTextSize;
    }
})();
