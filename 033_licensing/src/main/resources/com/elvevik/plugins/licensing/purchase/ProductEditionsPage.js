// A purchase form is sent with the signed price of the edition, term and quantity chosen.
document.addEventListener('DOMContentLoaded', function() {
	document.querySelectorAll('#cards form').forEach(function(form) {
		form.addEventListener('submit', function(event) {
			if (form.elements.signature.value) {
				return;
			}
			event.preventDefault();
			var quantity = document.getElementById('quantity').value;
			var code = [form.elements.product.value, form.elements.edition.value, form.elements.term.value].join('/');
			fetch('/app/api/price?productCode=' + encodeURIComponent(code) + '&quantity=' + encodeURIComponent(quantity)
					+ '&currency=' + encodeURIComponent(form.elements.currencyCode.value))
				.then(function(response) { return response.json(); })
				.then(function(status) {
					form.elements.quantity.value = status.resource.quantity;
					form.elements.price.value = status.resource.price;
					form.elements.signature.value = status.resource.signature;
					form.elements.currencyCode.value = status.resource.currencyCode;
					form.submit();
				});
		});
	});
});
