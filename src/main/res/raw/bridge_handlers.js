/* What the page answers the app when the page itself registers nothing else:
   getInfo (the page's version), getMedia (the media of a page) and shortenUrl. */
(function () {
    var bridge = window.WebViewJavascriptBridge;
    if (!bridge) {
        return;
    }

    function parse(text) {
        try {
            return text ? JSON.parse(text) : {};
        } catch (e) {
            return {};
        }
    }

    function absolute(url, base) {
        if (/^[a-z][a-z0-9+.-]*:/i.test(url)) {
            return url;
        }
        var origin = base.match(/^[a-z][a-z0-9+.-]*:\/\/[^\/]*/i)[0];
        if (url.indexOf('//') === 0) {
            return base.split(':')[0] + ':' + url;
        }
        if (url.charAt(0) === '/') {
            return origin + url;
        }
        return base.replace(/[?#].*$/, '').replace(/[^\/]*$/, '') + url;
    }

    /* the first video or audio of a document: its source and poster */
    function findMedia(doc) {
        var media = doc.querySelector('video[src], audio[src], video source[src], audio source[src]');
        if (media) {
            var element = media.tagName === 'SOURCE' ? media.parentNode : media;
            return {src: media.getAttribute('src'), image: element.getAttribute('poster')};
        }
        var meta = doc.querySelector('meta[property="og:video"], meta[property="og:video:url"]');
        return meta ? {src: meta.getAttribute('content'), image: null} : null;
    }

    function answer(request, page, found, respond) {
        if (!found || !found.src) {
            respond({error: {errorCode: '404', description: 'No video found on ' + page}});
            return;
        }
        respond({playlist: [{
            src: absolute(found.src, page),
            title: request.title || null,
            image: request.image || (found.image ? absolute(found.image, page) : null),
            page: page
        }]});
    }

    bridge.registerHandler('getInfo', function (data, respond) {
        respond(window.ezchannelVersion || {});
    });

    /* {page, title, image, quality, src} -> {playlist: [{src, title, image, page}]} or {error} */
    bridge.registerHandler('getMedia', function (data, respond) {
        var request = parse(data);
        var page = request.page || location.href;
        if (request.src) {
            answer(request, page, {src: request.src, image: null}, respond);
        } else if (page === location.href) {
            answer(request, page, findMedia(document), respond);
        } else {
            window.AM_fetch(page, function (html) {
                if (html === null) {
                    respond({error: {errorCode: '503', description: 'Cannot load ' + page}});
                    return;
                }
                answer(request, page, findMedia(new DOMParser().parseFromString(html, 'text/html')), respond);
            });
        }
    });

    /* no shortener here: the app then shares the long url */
    bridge.registerHandler('shortenUrl', function (data, respond) {
        respond({error: 'No URL shortener on this page'});
    });
})();
