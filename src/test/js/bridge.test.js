// Runs the real download-bridge.js with a window, a MessageChannel and a blob given by the test.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");

test("offers a blob, streams it in acknowledged chunks, and reports an unreadable one", { timeout: 20000 }, async (t) => {
  const bytes = Buffer.alloc(70000, 0).map((b, i) => i % 251);
  const listeners = [];
  const window = { addEventListener: (type, listener) => listeners.push(listener) };
  const fetch = async (url) => { if (url !== "blob:ok") throw new Error("revoked"); return { blob: async () => new Blob([bytes], { type: "image/png" }) }; };
  const code = fs.readFileSync(__dirname + "/../../main/assets/download-bridge.js", "utf8").replace("__QYL_TOKEN__", JSON.stringify("qy-channel-1"));
  new Function("window", "fetch", code)(window, fetch);
  assert.strictEqual(window.__qyOfferBlobDownload("blob:ok", "a.png"), false);

  const channel = new MessageChannel(), received = [];
  t.after(() => channel.port1.close());
  let wake = null;
  channel.port1.onmessage = (event) => { received.push(JSON.parse(event.data)); if (wake) wake(); };
  const next = async () => { while (!received.length) await new Promise((resolve) => (wake = resolve)); return received.shift(); };
  listeners.forEach((listener) => listener({ data: "qy-channel-1", ports: [channel.port2] }));
  const reply = (message) => channel.port1.postMessage(JSON.stringify(message));

  assert.strictEqual(window.__qyOfferBlobDownload("blob:ok", "a.png"), true);
  const offer = await next();
  assert.match(offer.id, /^blob-[a-z0-9-]+$/);
  assert.deepStrictEqual(offer, { op: "offer", id: offer.id, name: "a.png", size: 70000, mime: "image/png" });
  reply({ op: "start", id: offer.id });
  const first = await next();
  assert.deepStrictEqual([first.op, first.offset, Buffer.from(first.data, "base64").length], ["chunk", 0, 65536]);
  assert.doesNotMatch(first.data, /\s/);
  await new Promise((resolve) => setTimeout(resolve, 50));
  assert.strictEqual(received.length, 0, "the next chunk waits for its ack");
  reply({ op: "ack", id: offer.id, offset: 65536 });
  const second = await next();
  assert.strictEqual(second.offset, 65536);
  assert.deepStrictEqual(Buffer.concat([Buffer.from(first.data, "base64"), Buffer.from(second.data, "base64")]), bytes);
  reply({ op: "ack", id: offer.id, offset: 70000 });
  assert.deepStrictEqual(await next(), { op: "done", id: offer.id });

  window.__qyOfferBlobDownload("blob:gone", "b.png");
  assert.deepStrictEqual(await next(), { op: "unavailable" });
});
