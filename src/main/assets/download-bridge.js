// The page half of blob saves, injected by NativeDownloads.installBridge with the token below
// replaced by a JSON string. The window message carrying that token hands over the channel port;
// offers, chunks and their acks then travel on it as JSON text.
(function () {
  var token = __QYL_TOKEN__, port = null, jobs = {}, CHUNK = 65536;

  function post(message) { port.postMessage(JSON.stringify(message)); }

  // Sends the chunk that starts at offset, or done once every byte has been acknowledged.
  function send(id, offset) {
    var blob = jobs[id];
    if (!blob) return;
    if (offset >= blob.size) { post({op: "done", id: id}); return; }
    blob.slice(offset, offset + CHUNK).arrayBuffer().then(function (buffer) {
      var bytes = new Uint8Array(buffer), text = "";
      for (var i = 0; i < bytes.length; i += 8192) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
      if (jobs[id] === blob) post({op: "chunk", id: id, offset: offset, data: btoa(text)});
    }, function () { delete jobs[id]; post({op: "error", id: id}); });
  }

  window.addEventListener("message", function (event) {
    if (event.data !== token || !event.ports || !event.ports[0]) return;
    port = event.ports[0];
    port.onmessage = function (message) {
      var data;
      try { data = JSON.parse(message.data); } catch (error) { return; }
      if (data.op === "start") send(data.id, 0);
      else if (data.op === "ack") send(data.id, data.offset);
      else if (data.op === "cancel" || data.op === "complete") delete jobs[data.id];
    };
  });

  // False until the port has arrived; the blob is then read and offered in the background.
  window.__qyOfferBlobDownload = function (url, name) {
    if (!port) return false;
    fetch(url).then(function (response) { return response.blob(); }).then(function (blob) {
      if (blob.size > 2147483648) { post({op: "too-large"}); return; }
      var id = "blob-" + Date.now().toString(36) + "-" + Math.random().toString(36).slice(2);
      jobs[id] = blob;
      post({op: "offer", id: id, name: name, size: blob.size, mime: blob.type});
    }, function () { post({op: "unavailable"}); });
    return true;
  };
})();
