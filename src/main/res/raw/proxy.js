/* Loads a url for the injected scripts: through the app's cache at AM_INTERNAL_SERVER_URL when
   AM_SUPPORT_CACHE is on, straight otherwise. done gets the text, or null on failure. */
(function () {
    window.AM_proxyUrl = function (url) {
        var cache = String(window.AM_SUPPORT_CACHE) === 'true' && /^https?:/.test(window.AM_INTERNAL_SERVER_URL || '');
        return cache ? AM_INTERNAL_SERVER_URL + '/?url=' + encodeURIComponent(url) : url;
    };

    window.AM_fetch = function (url, done) {
        var xhr = new XMLHttpRequest();
        xhr.open('GET', window.AM_proxyUrl(url), true);
        xhr.onload = function () {
            done(xhr.status >= 200 && xhr.status < 300 ? xhr.responseText : null);
        };
        xhr.onerror = function () {
            done(null);
        };
        xhr.send();
    };
})();
