/*
 * Holds the app's interface strings for five languages and returns one by language code and
 * position. Each row of TEXT is a language and each column is one string in the order listed above
 * the table, so a column index means the same string in every row.
 */
package ro.beltavo.app;

import java.util.Arrays;

/**
 * Package-private, so only this package reads the table. Numbers inside the strings, such as the
 * page count in the limit text, are fixed text and are not filled in at runtime.
 */
final class UiText {
  // Order: explore, maps, events, saved, back, save, saved, more, share, reload, browser,
  // load-error, retry, home, saved-toast, removed-toast, remove-title, cancel, remove, exit-title,
  // exit, ssl, back-to-journey, no-app, limit, offline.
  static final String[][] TEXT = {
    {"Explorează","Hărți","Evenimente","Salvate","Înapoi","Salvează pagina","Pagina este salvată","Mai multe opțiuni","Distribuie","Reîncarcă","Deschide în browser","Pagina nu s-a încărcat. Verifică internetul și încearcă din nou.","Încearcă din nou","Înapoi la explorare","Pagina a fost salvată","Pagina a fost eliminată","Elimini pagina din salvate?","Renunță","Elimină","Închizi Visit Dobrogea?","Închide","Conexiunea securizată nu a putut fi verificată.","Revenim la călătorie","Nu există o aplicație pentru acest link.","Ai salvat 200 de pagini. Elimină una pentru a adăuga alta.","Fără internet: vezi copia salvată pe telefon."},
    {"Explore","Maps","Events","Saved","Back","Save page","Page saved","More options","Share","Refresh","Open in browser","The page did not load. Check your connection and try again.","Try again","Back to exploring","Page saved","Page removed","Remove this saved page?","Cancel","Remove","Close Visit Dobrogea?","Close","The secure connection could not be verified.","Back to your journey","No app is available for this link.","200 saved pages. Remove one to add another.","Offline: showing the copy saved on this phone."},
    {"Explorer","Cartes","Événements","Favoris","Retour","Enregistrer la page","Page enregistrée","Autres options","Partager","Actualiser","Ouvrir dans le navigateur","La page ne s’est pas chargée. Vérifiez votre connexion et réessayez.","Réessayer","Retour à la découverte","Page enregistrée","Page retirée","Retirer cette page des favoris ?","Annuler","Retirer","Fermer Visit Dobrogea ?","Fermer","La connexion sécurisée n’a pas pu être vérifiée.","Reprenons le voyage","Aucune application ne permet d’ouvrir ce lien.","200 pages enregistrées. Retirez-en une pour en ajouter une autre.","Hors ligne : copie enregistrée sur ce téléphone."},
    {"Entdecken","Karten","Events","Gespeichert","Zurück","Seite speichern","Seite gespeichert","Weitere Optionen","Teilen","Neu laden","Im Browser öffnen","Die Seite wurde nicht geladen. Prüfen Sie Ihre Verbindung und versuchen Sie es erneut.","Erneut versuchen","Zurück zum Entdecken","Seite gespeichert","Seite entfernt","Diese gespeicherte Seite entfernen?","Abbrechen","Entfernen","Visit Dobrogea schließen?","Schließen","Die sichere Verbindung konnte nicht überprüft werden.","Zurück zu Ihrer Reise","Für diesen Link ist keine App verfügbar.","200 gespeicherte Seiten. Entfernen Sie eine, um eine weitere hinzuzufügen.","Offline: Kopie auf diesem Telefon."},
    {"Explorar","Mapas","Eventos","Guardados","Atrás","Guardar página","Página guardada","Más opciones","Compartir","Actualizar","Abrir en el navegador","La página no se ha cargado. Comprueba tu conexión e inténtalo de nuevo.","Reintentar","Volver a explorar","Página guardada","Página eliminada","¿Eliminar esta página de guardados?","Cancelar","Eliminar","¿Cerrar Visit Dobrogea?","Cerrar","No se ha podido verificar la conexión segura.","Volvamos al viaje","No hay una aplicación disponible para este enlace.","200 páginas guardadas. Elimina una para añadir otra.","Sin conexión: copia guardada en este teléfono."}
  };

  /**
   * index must be 0 to 25, since every row has 26 strings; a larger or negative value throws
   * ArrayIndexOutOfBoundsException instead of falling back.
   */
  static String get(String lang, int index) {
    // This list must keep the same order as the rows of TEXT. indexOf is case-sensitive, so "EN"
    // is not found.
    int i = Arrays.asList("ro", "en", "fr", "de", "es").indexOf(lang);
    // A null or unlisted code gives -1, which Math.max turns into row 0, Romanian; for example
    // get("it", 8) returns "Distribuie".
    return TEXT[Math.max(0, i)][index];
  }
}
