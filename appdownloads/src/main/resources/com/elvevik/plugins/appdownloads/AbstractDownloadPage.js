document.querySelectorAll('input[name=selected]').forEach(r => r.addEventListener('change', () => {
	var link = document.getElementById('downloadLink');
	link.href = r.dataset.downloadUrl;
	link.classList.remove('disabled');
}));
