(function () {
    // Reports link clicks, form submits and ajax calls of the page to the app's KgoBridge.
    if (!window.KgoBridge || window.__kgoIntercepting) {
        return;
    }
    window.__kgoIntercepting = true;

    document.addEventListener('click', function (event) {
        var node = event.target;
        while (node && node.tagName !== 'A') {
            node = node.parentNode;
        }
        if (!node || !node.href || node.target === '_blank' || node.getAttribute('href').charAt(0) === '#') {
            return;
        }
        event.preventDefault();
        KgoBridge.customLinkClick(node.href);
    }, true);

    document.addEventListener('submit', function (event) {
        var form = event.target;
        var method = (form.method || 'GET').toUpperCase();
        var action = form.action || window.location.href;
        if (method === 'GET') {
            var fields = [];
            for (var i = 0; i < form.elements.length; i++) {
                var field = form.elements[i];
                if (field.name && !field.disabled && (field.type !== 'checkbox' && field.type !== 'radio' || field.checked)) {
                    fields.push(encodeURIComponent(field.name) + '=' + encodeURIComponent(field.value));
                }
            }
            action = action.split('?')[0] + (fields.length ? '?' + fields.join('&') : '');
            event.preventDefault();
        }
        KgoBridge.customSubmit(form.id || '', form.name || '', action, method);
    }, true);

    var open = XMLHttpRequest.prototype.open;
    XMLHttpRequest.prototype.open = function (method, url) {
        KgoBridge.customAjax(new URL(url, window.location.href).href);
        return open.apply(this, arguments);
    };
})();
