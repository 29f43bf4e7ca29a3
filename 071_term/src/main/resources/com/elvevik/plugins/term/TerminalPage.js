(function() {
	var terminal = document.getElementById('terminal');
	var decoder = new TextDecoder();
	var scheme = location.protocol === 'https:' ? 'wss://' : 'ws://';
	var socket = new WebSocket(scheme + location.host + '/socket/term?id=' + encodeURIComponent(terminal.dataset.id)
		+ '&cols=100&rows=30');
	socket.binaryType = 'arraybuffer';
	function show(text) {
		text = text.replace(/\x1b\[[0-9;?]*[A-Za-z]/g, '').replace(/\r/g, '');
		for (var i = 0; i < text.length; i++) {
			var c = text[i];
			if (c === '\b') {
				terminal.textContent = terminal.textContent.slice(0, -1);
			} else if (c >= ' ' || c === '\n' || c === '\t') {
				terminal.textContent += c;
			}
		}
		terminal.scrollTop = terminal.scrollHeight;
	}
	socket.onmessage = function(e) {
		show(typeof e.data === 'string' ? e.data : decoder.decode(e.data, { stream: true }));
	};
	socket.onclose = function() {
		show('\n[closed]\n');
	};
	terminal.addEventListener('keydown', function(e) {
		var keys = { Enter: '\r', Backspace: '\x7f', Tab: '\t', Escape: '\x1b',
			ArrowUp: '\x1b[A', ArrowDown: '\x1b[B', ArrowRight: '\x1b[C', ArrowLeft: '\x1b[D' };
		var data = keys[e.key];
		if (!data && e.ctrlKey && e.key.length === 1) {
			data = String.fromCharCode(e.key.toUpperCase().charCodeAt(0) - 64);
		} else if (!data && e.key.length === 1) {
			data = e.key;
		}
		if (data && socket.readyState === WebSocket.OPEN) {
			socket.send(data);
			e.preventDefault();
		}
	});
	terminal.focus();
})();
