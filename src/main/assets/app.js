// Marks the page ready once its script has run.
document.body.classList.add("ready");
