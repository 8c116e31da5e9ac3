// Reports the page's hidden regions (password fields and elements marked
// data-jalvibex-secure or class jalvibex-hidden) to JalvibexJsListener as
// [{type, rect: {left, top, right, bottom}}] in page CSS pixels, and input focus.
// Lines are joined with spaces: every statement ends with a semicolon.
(function () {
    if (window.jalvibex) { return; }
    var selector = 'input[type=password], [data-jalvibex-secure], .jalvibex-hidden';
    function report() {
        if (!window.JalvibexJsListener) { return; }
        var found = document.querySelectorAll(selector);
        var rects = [];
        for (var i = 0; i < found.length; i++) {
            var r = found[i].getBoundingClientRect();
            if (r.width <= 0 || r.height <= 0) { continue; }
            rects.push({
                type: found[i].type === 'password' ? 'password' : 'hidden',
                rect: {
                    left: Math.floor(r.left + window.scrollX),
                    top: Math.floor(r.top + window.scrollY),
                    right: Math.ceil(r.right + window.scrollX),
                    bottom: Math.ceil(r.bottom + window.scrollY)
                }
            });
        }
        window.JalvibexJsListener.onViewsUpdated(JSON.stringify(rects));
    }
    function isInput(el) {
        return el && (el.tagName === 'INPUT' || el.tagName === 'TEXTAREA' || el.isContentEditable);
    }
    document.addEventListener('focusin', function (e) {
        if (isInput(e.target) && window.JalvibexJsListener) { window.JalvibexJsListener.onFocusChanged('focus'); }
    }, true);
    document.addEventListener('focusout', function (e) {
        if (isInput(e.target) && window.JalvibexJsListener) { window.JalvibexJsListener.onFocusChanged('blur'); }
    }, true);
    if (window.MutationObserver && document.documentElement) {
        new MutationObserver(report).observe(document.documentElement, { childList: true, subtree: true, attributes: true });
    }
    window.addEventListener('resize', report);
    window.jalvibex = { updateCurrentHiddenViews: report };
    report();
})();
