// The quote is sent with the price /app/api/quote gives for the choices made.
document.addEventListener('DOMContentLoaded', function() {
	var form = document.querySelector('form');
	form.addEventListener('submit', function(event) {
		if (form.elements.price.value) {
			return;
		}
		event.preventDefault();
		var query = ['product', 'edition', 'term', 'currency', 'customer', 'reseller'].map(function(name) {
			return name + '=' + encodeURIComponent(form.elements[name] ? form.elements[name].value : '');
		}).join('&') + '&quantity=' + encodeURIComponent(form.elements.users.value);
		fetch('/app/api/quote?' + query)
			.then(function(response) { return response.json(); })
			.then(function(quote) {
				form.elements.price.value = quote.price.price;
				form.submit();
			});
	});
});
