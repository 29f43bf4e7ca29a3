// Opens the websocket the body's data-socket names and streams the camera (a JPEG frame a second)
// and the microphone (16-bit PCM at 16 kHz) to it as JSON; plays and shows what the agent says and
// the step it is at. When the agent is done the page's form is posted, or, without one, the page
// is loaded again.
(function() {
	var socket = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host
		+ document.body.getAttribute('data-socket'));
	var status = document.getElementById('status'), transcript = document.getElementById('transcript');
	var video = document.getElementById('camera'), canvas = document.createElement('canvas');
	var player = null, playAt = 0;
	function send(type, mimeType, data) {
		if (socket.readyState === 1) {
			socket.send(JSON.stringify({ type: type, mimeType: mimeType, data: data }));
		}
	}
	function base64(bytes) {
		var s = '';
		for (var i = 0; i < bytes.length; i++) {
			s += String.fromCharCode(bytes[i]);
		}
		return btoa(s);
	}
	function play(data) {
		var bytes = Uint8Array.from(atob(data), function(c) { return c.charCodeAt(0); }), view = new DataView(bytes.buffer);
		player = player || new AudioContext({ sampleRate: 24000 });
		var buffer = player.createBuffer(1, bytes.length / 2, 24000), samples = buffer.getChannelData(0);
		for (var i = 0; i < samples.length; i++) {
			samples[i] = view.getInt16(2 * i, true) / 32768;
		}
		var source = player.createBufferSource();
		source.buffer = buffer;
		source.connect(player.destination);
		playAt = Math.max(playAt, player.currentTime);
		source.start(playAt);
		playAt += buffer.duration;
	}
	socket.onmessage = function(e) {
		var m = JSON.parse(e.data);
		if (m.type === 'AUDIO') {
			play(m.message);
		} else if (m.type === 'TRANSCRIPT') {
			var line = document.createElement('p');
			line.textContent = m.message;
			transcript.appendChild(line);
		} else {
			var text = document.querySelector('[data-status="' + m.type + '"]');
			if (text) {
				status.textContent = text.textContent;
			}
			if (m.type === 'DONE') {
				socket.close();
				var form = document.getElementById('liveForm');
				if (form) {
					form.submit();
				} else {
					location.reload();
				}
			}
		}
	};
	socket.onopen = function() {
		navigator.mediaDevices.getUserMedia({ video: true, audio: true }).then(function(stream) {
			video.srcObject = stream;
			setInterval(function() {
				if (video.videoWidth) {
					canvas.width = video.videoWidth;
					canvas.height = video.videoHeight;
					canvas.getContext('2d').drawImage(video, 0, 0);
					send('video', 'image/jpeg', canvas.toDataURL('image/jpeg', 0.8).split(',')[1]);
				}
			}, 1000);
			var audio = new AudioContext({ sampleRate: 16000 }), processor = audio.createScriptProcessor(4096, 1, 1);
			processor.onaudioprocess = function(e) {
				var input = e.inputBuffer.getChannelData(0), pcm = new DataView(new ArrayBuffer(input.length * 2));
				for (var i = 0; i < input.length; i++) {
					pcm.setInt16(2 * i, Math.max(-1, Math.min(1, input[i])) * 32767, true);
				}
				send('audio', 'audio/pcm;rate=16000', base64(new Uint8Array(pcm.buffer)));
			};
			audio.createMediaStreamSource(stream).connect(processor);
			processor.connect(audio.destination);
		});
	};
})();
