// Opens the chat socket of this page's session (body@uuid): a prompt goes out as a frame of id 100
// and a length-prefixed UTF-8 string; replies (1), thoughts (3) and the user's own echo (2) come
// back as an id, a length-prefixed uuid and length-prefixed strings.
(function() {
	var uuid = document.body.getAttribute('uuid');
	var socket = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/socket/chat-socket?uuid=' + encodeURIComponent(uuid));
	socket.binaryType = 'arraybuffer';
	var messages = document.getElementById('messages');
	function strings(view) {
		var out = [], at = 1;
		while (at < view.byteLength) {
			var len = view.getInt32(at);
			out.push(new TextDecoder().decode(new Uint8Array(view.buffer, at + 4, len)));
			at += 4 + len;
		}
		return out;
	}
	socket.onmessage = function(e) {
		var view = new DataView(e.data), id = view.getUint8(0);
		if (id === 1 || id === 2 || id === 3) {
			var p = document.createElement('p');
			p.className = id === 2 ? 'user' : id === 3 ? 'thought' : 'bot';
			p.textContent = strings(view)[1];
			messages.appendChild(p);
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
