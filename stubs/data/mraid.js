/* mraid.js (ad server stand-in): the MRAID calls an ad makes, passed on to ormma. */
var mraid = window.mraid = {
  getVersion: function () { return '2.0'; },
  getState: function () { return ormma.getState(); },
  addEventListener: function (name, fn) { ormma.addEventListener(name, fn); },
  open: function (url) { ormma.open(url); },
  close: function () { ormma.close(); }
};
