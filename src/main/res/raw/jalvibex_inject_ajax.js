// Reports the page's XMLHttpRequest and fetch calls to JalvibexNetworkJsListener as
// {id, type, method, url, status, duration, request_body, response_body}; bodies are cut at
// MAX_BODY_DATA_LENGTH, which the library defines before this script.
// Lines are joined with spaces: every statement ends with a semicolon.
(function () {
    if (window.jalvibexAjax || !window.JalvibexNetworkJsListener) { return; }
    window.jalvibexAjax = true;
    var counter = 0;
    function cut(body) {
        if (body === undefined || body === null) { return null; }
        var text = typeof body === 'string' ? body : String(body);
        return text.length > MAX_BODY_DATA_LENGTH ? text.substring(0, MAX_BODY_DATA_LENGTH) : text;
    }
    function send(event) {
        window.JalvibexNetworkJsListener.onAjaxNetworkEvent(JSON.stringify([event]));
    }
    var open = XMLHttpRequest.prototype.open;
    var sendXhr = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.open = function (method, url) {
        this.jalvibexRequest = { id: 'ajax-' + (++counter) + '-' + Date.now(), type: 'xhr', method: method, url: String(url) };
        return open.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function (body) {
        var xhr = this;
        var request = xhr.jalvibexRequest;
        if (request) {
            var start = Date.now();
            request.request_body = cut(body);
            xhr.addEventListener('loadend', function () {
                request.status = xhr.status;
                request.duration = Date.now() - start;
                request.response_body = (xhr.responseType === '' || xhr.responseType === 'text') ? cut(xhr.responseText) : null;
                send(request);
            });
        }
        return sendXhr.apply(this, arguments);
    };
    if (window.fetch) {
        var fetchOriginal = window.fetch;
        window.fetch = function (input, init) {
            var start = Date.now();
            var request = {
                id: 'ajax-' + (++counter) + '-' + start, type: 'fetch',
                method: (init && init.method) || (input && input.method) || 'GET',
                url: String((input && input.url) || input),
                request_body: cut(init && init.body)
            };
            return fetchOriginal.apply(this, arguments).then(function (response) {
                request.status = response.status;
                request.duration = Date.now() - start;
                response.clone().text().then(function (text) {
                    request.response_body = cut(text);
                    send(request);
                });
                return response;
            }, function (error) {
                request.duration = Date.now() - start;
                request.response_body = String(error);
                send(request);
                throw error;
            });
        };
    }
})();
