/* AM_JAVASCRIPT_VERSION: 1.0.0; */
/* Detects the videos a page starts by itself: a <video> or <audio> that begins to play is paused
   and handed to the app's player through the bridge's "onplay". Run after every page load, with
   the bridge, its handlers and the proxy after it. */
(function () {
    if (window.AM_detectDynamicVideo) {
        return;
    }
    window.AM_detectDynamicVideo = true;
    document.addEventListener('play', function (event) {
        var media = event.target;
        if (!media || !/^(VIDEO|AUDIO)$/.test(media.tagName) || !window.WebViewJavascriptBridge) {
            return;
        }
        media.pause();
        WebViewJavascriptBridge.callHandler('onplay', {
            page: location.href,
            src: media.currentSrc || media.src,
            title: document.title,
            image: media.poster || null
        });
    }, true);
})();
