// Opens the device chat socket of this page's device (body@uuid): a prompt goes out as a frame of
// id 100 and a length-prefixed UTF-8 string. Frames come back as an id, a length-prefixed uuid and
// length-prefixed strings: chat text (1 system, 2 user), a command started (10: command, risk,
// reason), its output (11), its end (12 success, 13 error).
(function() {
	var uuid = document.body.getAttribute('uuid');
	var socket = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/socket/device-chat-socket?uuid=' + encodeURIComponent(uuid));
	socket.binaryType = 'arraybuffer';
	var messages = document.getElementById('messages');
	var outputs = {};
	function strings(view) {
		var out = [], at = 1;
		while (at + 4 <= view.byteLength) {
			var len = view.getInt32(at);
			out.push(new TextDecoder().decode(new Uint8Array(view.buffer, at + 4, len)));
			at += 4 + len;
		}
		return out;
	}
	function add(tag, cls, text) {
		var el = document.createElement(tag);
		el.className = cls;
		el.textContent = text;
		messages.appendChild(el);
		return el;
	}
	socket.onmessage = function(e) {
		var view = new DataView(e.data), id = view.getUint8(0), s = strings(view);
		if (id === 1 || id === 2) {
			add('p', id === 2 ? 'user' : 'system', s[1]);
		} else if (id === 10) {
			add('p', 'command', '$ ' + s[1] + ' (' + s[2] + ': ' + s[3] + ')');
			outputs[s[0]] = add('pre', 'output', '');
		} else if (id === 11 && outputs[s[0]]) {
			outputs[s[0]].textContent += s[1];
		} else if ((id === 12 || id === 13) && outputs[s[0]]) {
			outputs[s[0]].classList.add(id === 12 ? 'text-success' : 'text-danger');
		}
	};
	document.getElementById('prompt-form').onsubmit = function(e) {
		e.preventDefault();
		var text = new TextEncoder().encode(document.getElementById('prompt').value);
		var frame = new DataView(new ArrayBuffer(5 + text.length));
		frame.setUint8(0, 100);
		frame.setInt32(1, text.length);
		new Uint8Array(frame.buffer, 5).set(text);
		socket.send(frame.buffer);
		document.getElementById('prompt').value = '';
	};
})();
