(function() {
	var form = document.getElementById('securityQuestionForm'), first = form.querySelector('.question');
	for (var i = 1; i < Number(form.dataset.requiredAnswers); i++) {
		var copy = first.cloneNode(true);
		copy.querySelector('select').removeAttribute('id');
		copy.querySelector('select').selectedIndex = i;
		form.insertBefore(copy, form.querySelector('button'));
	}
})();
