/* ormma.js (ad server stand-in): keeps the properties the SDK passes to ormma.fireChangeEvent and tells listeners. */
var ormma = window.ormma = {
  props: { state: 'loading' }, listeners: {},
  addEventListener: function (name, fn) { (ormma.listeners[name] = ormma.listeners[name] || []).push(fn); },
  fire: function (name, value) { (ormma.listeners[name] || []).forEach(function (fn) { fn(value); }); },
  fireChangeEvent: function (p) {
    for (var k in p) { ormma.props[k] = p[k]; ormma.fire(k + 'Change', p[k]); }
    if (p.state) ormma.fire('ready');
  },
  getState: function () { return ormma.props.state; },
  open: function (url) { window.location.href = url; },
  close: function () { ormma.fire('close'); }
};
