// The download links are written disabled; they work once the page has loaded.
document.addEventListener('DOMContentLoaded', function() {
	document.querySelectorAll('#publicDownloads a.disabled, #privateDownloads a.disabled').forEach(function(a) {
		a.classList.remove('disabled');
	});
});
