document.getElementById('duoLink').href = document.body.dataset.redirectUrl;
if (!document.querySelector('#feedback .alert')) {
	window.location.href = document.body.dataset.redirectUrl;
}
