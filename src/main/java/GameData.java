/*
 * Holds the game's shared static data and its persistent settings in one place. This covers the
 * player-facing texts in five languages, a table of rectangles cut from sprite-sheet images,
 * grouping and animation tables built on numeric ids, the names of the 54 resource files, and the
 * live settings and three high scores. Each per-language array follows the order of languageCodes,
 * so one languageIndex picks the matching column everywhere. init() must run before regionLoaded
 * or roomTexts are used, because both stay null until then. load() and save() convert the settings
 * to and from a fixed 19-byte record, and addHighScore() keeps the score table sorted and writes
 * the record store itself whenever a score gets in.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has only static members, so every class that reads these tables or settings shares one copy, and
 * a change to a mutable field is seen program-wide at once.
 */
public final class GameData {
    /**
     * The position in this array is the language index used by every per-language table below: 0
     * is "en" and 4 is "es". Each localized array has exactly five entries in this order. Adding a
     * language means appending an entry to every such array and to each row of levelNames, or
     * indexing with the new value will go out of bounds.
     */
    public static final String[] languageCodes = {"en", "fr", "de", "it", "es"};
    /**
     * Shares its indices with languageCodes. load() also uses this array's length (5) as the bound
     * when it checks a saved language index, so its size decides how many stored indices count as
     * in range.
     */
    public static final String[] languageNames = {"English", "Français", "Deutsch", "Italiano", "Español"};
    /**
     * This is the first array listed in textTable. Like every per-language array, its text for the
     * current language is read at position languageIndex.
     */
    public static final String[] yesLabels = {"Yes", "Oui", "Ja", "Si", "Sí"};
    public static final String[] noLabels = {"No", "Non", "Nein", "No", "No"};
    public static final String[] backLabels = {"Back", "Retour", "Zurück", "Indietro", "Atrás"};
    /**
     * The same word in all five languages, but it still keeps five entries so that any valid
     * languageIndex stays within bounds.
     */
    public static final String[] okLabels = {"Ok", "Ok", "Ok", "Ok", "Ok"};
    public static final String[] cancelLabels = {"Cancel", "Annuler", "Abbrechen", "Annulla", "Cancelar"};
    public static final String[] removeLabels = {"Remove", "Effacer", "Remove", "Remove", "Eliminar"};
    public static final String[] pauseLabels = {"Pause", "Pause", "Pause", "Pausa", "Pausa"};
    /**
     * Several translations end with a trailing space, and that space counts in any width or length
     * taken from the string.
     */
    public static final String[] waitMessages = {"Please wait...", "Veuillez patienter... ", "Bitte warten... ", "Attendere prego...", "Por favor, espere..."};
    public static final String[] freeMemoryMessages = {"Free some memory!", "Libérez de la mémoire !", "Sorgen Sie für mehr Speicherplatz!", "E’ necessario maggior spazio di memoria!", "¡Libera algo de memoria!"};
    /**
     * offLabels, lowLabels, normalLabels and onLabels sit next to each other in textTable in this
     * order, so their table positions are consecutive.
     */
    public static final String[] offLabels = {"Off", "Désactivé", "Aus", "Disattivato", "Desactivado"};
    public static final String[] lowLabels = {"Low", "Bas", "Leise", "Basso", "Bajo"};
    public static final String[] normalLabels = {"Normal", "Normal", "Normal", "Normale", "Normal"};
    public static final String[] onLabels = {"On", "Activé", "Ein", "Attivato", "Activado"};
    public static final String[] quitPrompts = {"Do you want to quit?", "Voulez-vous quitter ?", "Möchten Sie das Spiel beenden?", "Preferisci terminare il gioco?", "¿Quieres abandonar?"};
    /**
     * Translations differ a lot in length here; the English prompt is the longest, so the space
     * given to it should allow for that.
     */
    public static final String[] mainMenuPrompts = {"Do you want to go back to the main menu?", "Voulez-vous revenir au menu principal?", "Möchtest du zurück ins Hauptmenü?", "Tornare al menu principale?", "¿Quieres volver al menú principal?"};
    public static final String[] resetGameLabels = {"Reset game", "Réinitialiser", "Zurücksetzen", "Ripristina", "Restablecer juego"};
    public static final String[] deleteSavesPrompts = {"Do you really want to delete all your saves?", "Voulez-vous vraiment effacer toutes vos sauvegardes ?", "Möchtest du wirklich alle gespeicherten Spiele löschen?", "Eliminare tutti i dati salvati?", "¿Estás seguro que quieres borrar todos los datos?"};
    public static final String[] playLabels = {"Play", "Jouer", "Spielen", "Gioca", "Jugar"};
    public static final String[] highScoresLabels = {"HighScores", "HighScores", "High Scores", "Punteggi massimi", "Puntuación máxima"};
    public static final String[] optionsLabels = {"Options", "Options", "Optionen", "Opzioni", "Opciones"};
    public static final String[] soundLabels = {"Sound", "Son", "Sound", "Audio", "Sonido"};
    public static final String[] vibrateLabels = {"Vibrate", "Vibreur", "Vibration", "Vibratore", "Vibrador"};
    public static final String[] helpLabels = {"Help", "Aide", "Hilfe", "Aiuto", "Ayuda"};
    public static final String[] controlsLabels = {"Controls", "Contrôles", "Steuerung", "Comandi", "Controles"};
    public static final String[] instructionsLabels = {"Instructions", "Instructions", "Anleitung", "Istruzioni", "Instrucciones"};
    public static final String[] creditsLabels = {"Credits", "Crédits", "Credits", "Credits", "Créditos"};
    public static final String[] quitLabels = {"Quit", "Quitter", "Beenden", "Esci", "Abandonar"};
    /**
     * The last of the plain menu labels; in textTable it comes right before controlsHelpTexts.
     */
    public static final String[] languageLabels = {"Language", "Langue", "Sprache", "Lingua", "Idioma"};

    /**
     * Each translation packs the whole help page into one string with '=' between sentences. The
     * count differs by language: the French entry has two separators and the others have one. Code
     * that splits these texts cannot assume a fixed number of pieces.
     */
    public static final String[] controlsHelpTexts = {
        "Use directional pad (or 2, 8, 4, 6) to move Leo and Flex.=" + "Use action key (or 5) to whip Flex straight forward, or to grapple around (on grapple tiles). Long Up and Down slightly moves the camera.",
        "Déplacer Léo et Flex avec le pad directionnel ou 2, 8, 4, 6.=Lancer Flex tout droit avec la touche action ou 5, ou bien comme grappin (depuis et sur les cases grappin uniquement).=Haut et Bas longs permettent de légèrement déplacer la caméra.",
        "Mit Hilfe der Richtungstasten (oder 2, 8, 4, 6) Leo und Flex bewegen.= Mit der Action-Taste (oder 5) Flex geradeaus schleudern, oder greifen (auf Greiferplatten). Durch langes Drücken auf die Aufwärts- und Abwärtstasten wird die Kamera leicht bewegt.",
        "Utilizzare il pad direzionale (o 2, 8, 4, 6) per spostare Leo e Flex.=Tasto action (o 5) per lanciare Flex in avanti o per usarlo come rampino (unicamente sulle caselle rampino). Su e Giù tenuto lungo sposta leggermente la camera.",
        "Utiliza la tecla direccional (o 2, 8, 4, 6) para desplazar a Leo y Flex.=Utiliza la tecla acción o 5 para lanzar a Flex, o para luchar (sobre cajas lanzadera). Pulsa durante un rato las teclas de Arriba y abajo para desplazar ligeramente la cámara."
    };

    /**
     * Each translation has a heading, then '=', then four items that each start with "- ", with
     * '=' between the items. Keep this shape when editing one language, so all five show the same
     * number of lines.
     */
    public static final String[] missionBriefTexts = {
        "Your mission's brief:=" + "- Stop the metal scraps from exiting the room.=- Move the crates on the blue pipe to destroy the system.=- Run for your life through the exit door before the room explodes.=- Pause key allows for moving the camera through the entire level.",
        "Votre mission :=- Empêcher la ferraille de sortir de la salle.=- Déplacer les caisses sur le tuyau bleu pour bloquer le système.=- Prendre ses pattes à son bec pour trouver la sortie avant l'explosion.=- La touche Pause permet de voir la totalité de la salle.",
        "Ihre Aufgabe:=- Verhindern, dass der Schrott aus dem Raum gelangt.=- Die Kisten auf dem blauen Rohr verschieben, um das System zu zerstören.=- Rennen Sie durch den Ausgang um Ihr Leben, bevor der Raum explodiert.=- Mit der Pause-Taste kann die Kamera durch den ganzen Level bewegt werden.",
        "Missione:=- Impedire alla ferraglia di uscire dal locale.=- Sposta le casse sul tubo blu per ingolfare il sistema.=- Tagliare la corda al più presto e uscire prima che salti tutto per aria.=- Il tasto pausa permette di muovere la camera per tutto il livello.",
        "Tu misión:=- Evitar que la chatarra salga de la habitación.=- Desplaza las cajas sobre el tubo azul para destruir el sistema.=- Salva el pellejo atravesando la puerta de salida antes de que explote la habitación.=- La tecla de pausa permite desplazar la cámara por todo el nivel."
    };

    /**
     * The title arrays from here to mazeIncTitles appear in textTable in the same order they are
     * declared, so their table positions are consecutive.
     */
    public static final String[] helloLabels = {"Hello", "Hello", "Hallo", "Hello", "Hola"};
    public static final String[] toFlexTitles = {"To Flex or not to Flex", "To Flex or not to Flex", "Flexen/nicht Flexen", "To Flex or not to Flex", "Flex o no Flex"};
    /**
     * The same in all five languages, yet kept at five entries so it can be indexed like the
     * others.
     */
    public static final String[] boingFlapTitles = {"Boing Flap", "Boing Flap", "Boing Flap", "Boing Flap", "Boing Flap"};
    public static final String[] diePenguinsTitles = {"Die Penguins Die", "Mort aux Pingouins", "Tod den Pinguinen", "Morite pinguini, morite", "Muerte a los pingüinos"};
    public static final String[] metallicTrickTitles = {"Metallic Trick", "Métal Brutal", "Metallic Trick", "Trucco metallico", "Trampa metálica"};
    public static final String[] aeroLeoTitles = {"AeroLeo", "AéroLéo", "AeroLeo", "AeroLeo", "AeroLeo"};
    public static final String[] beakBusterTitles = {"Beak Buster", "Prise de Bec", "Schnabelbrecher", "Becco in volata", "Salto Beak Buster"};
    public static final String[] fromAToZTitles = {"From A to Z", "D'un bout à l'autre", "Von A bis Z", "Dalla A alla Z", "De la A a la Z"};
    /**
     * Only the French and Italian entries differ from the English text; the column still has to
     * match the language order of languageCodes.
     */
    public static final String[] antiflexiTitles = {"Antiflexi de Leo", "Antiflexi de Léo", "Antiflexi de Leo", "Antiflexi di Leo", "Antiflexi de Leo"};
    public static final String[] fourSeasonsTitles = {"Four Seasons", "Quatre Saisons", "Vier Jahreszeiten", "Quattro stagioni", "Cuatro Estaciones"};
    public static final String[] flyingCarpetsTitles = {"Flying Carpets", "Tapis Volants", "Fliegende Teppiche", "Tappeti volanti", "Alfombras voladoras"};
    public static final String[] mazeIncTitles = {"A-Maze-Inc", "Labyrinthe", "Labyrinth", "Labirintico", "Laberinto "};

    /**
     * Unlike the other localized tables, this one is indexed by level first and language second:
     * levelNames[2][1] is "Niveau 3". It has twelve rows and is not part of textTable, so it
     * cannot be reached through that table.
     */
    public static final String[][] levelNames = {
        {"Level 1", "Niveau 1", "Level 1", "Nivello 1", "Nivel 1"},
        {"Level 2", "Niveau 2", "Level 2", "Nivello 2", "Nivel 2"},
        {"Level 3", "Niveau 3", "Level 3", "Nivello 3", "Nivel 3"},
        {"Level 4", "Niveau 4", "Level 4", "Nivello 4", "Nivel 4"},
        {"Level 5", "Niveau 5", "Level 5", "Nivello 5", "Nivel 5"},
        {"Level 6", "Niveau 6", "Level 6", "Nivello 6", "Nivel 6"},
        {"Level 7", "Niveau 7", "Level 7", "Nivello 7", "Nivel 7"},
        {"Level 8", "Niveau 8", "Level 8", "Nivello 8", "Nivel 8"},
        {"Level 9", "Niveau 9", "Level 9", "Nivello 9", "Nivel 9"},
        {"Level 10", "Niveau 10", "Level 10", "Nivello 10", "Nivel 10"},
        {"Level 11", "Niveau 11", "Level 11", "Nivello 11", "Nivel 11"},
        {"Level 12", "Niveau 12", "Level 12", "Nivello 12", "Nivel 12"}
    };

    /**
     * The dialogue arrays from here through factoryBlowLine appear in textTable in declaration
     * order, so their table positions run one after another and inserting a new line shifts all
     * later ones.
     */
    public static final String[] roomDiscoveryLine = {
        "Ahaa, so this is where they're building their damned machine... ",
        "Alors c'est ici qu'ils fabriquent leur fichue machine... ",
        "Aha, hier bauen sie also ihre verdammte Maschine... ",
        "Ah-ha, ecco dove costruiscono la dannata macchina... ",
        "Ahaa, entonces es aquí donde fabrican su maldita máquina... "
    };

    /**
     * Names keys with words in capitals (LEFT, RIGHT); the key names are translated too, so each
     * entry has to stay consistent with the key labels shown in its own language.
     */
    public static final String[] startExploringReply = {
        "Yes, start by looking around using LEFT and RIGHT.",
        "Oui, pour commencer à explorer, va à DROITE et à GAUCHE.",
        "Ja, sieh dich mit LINKS und RECHTS erst einmal um.",
        "Sì, dai un'occhiata in giro andando a SINISTRA e a DESTRA.",
        "Sí, para empezar a explorar, utiliza IZQUIERDA y DERECHA."
    };

    public static final String[] exitDoorLine = {
        "Look, an EXIT door! It is closed.",
        "Tiens, une porte EXIT ! Elle est fermée.",
        "Oh, eine Ausgangstür! Sie ist geschlossen.",
        "Guarda, un porta di USCITA! Ma è chiusa.",
        "Mira, ¡una puerta de SALIDA! Está cerrada."
    };

    public static final String[] escapeReassuranceLine = {
        "Don't worry, we'll escape through it if it gets too hot in here... ",
        "T'inquiète, elle nous permettra de nous échapper tout à l'heure s'il y a le feu aux poudres... ",
        "Keine Sorge, durch die Tür können wir fliehen, wenn es hier drin zu heiß wird... ",
        "Niente paura, è di là che usciremo quando comincerà a fare caldo... ",
        "No te preocupes, escaparemos a través de la puerta si empieza a hacer demasiado calor aquí... "
    };

    public static final String[] fallWarningLine = {
        "Hey, what should I do... fall??? You remember that my flying ability is ridiculous, jumping isn't my specialty either... ",
        "Hey je fais quoi là, je tombe ? Tu te souviens que je ne vole pas, et que question saut c'est pas ça non plus... ",
        "He, was soll ich tun... vielleicht fallen? Du weißt doch, dass ich kein toller Flieger bin, und Springen ist auch nicht meine Spezialität... ",
        "Che dovrei fare, cadere??? Sai che volo meno di un pollo, e non sono nemmeno campione di salto... ",
        "Hey, ¿qué hago pues... me caigo? Recuerda que mis habilidades para volar son ridículas, y saltar tampoco es mi especialidad... "
    };

    public static final String[] springReassuranceLine = {
        "Go ahead, no worries; I can see a SPRING down there that will allow us to bounce back up if necessary.",
        "Vas-y, pas de souci, je vois un RESSORT là-dessous qui te permettra de remonter au besoin.",
        "Weiter, keine Angst, da unten sehe ich ein FEDER, die uns im Notfall wieder hochschleudert.",
        "Buttati, niente paura, vedo una MOLLA laggiù che ci farà rimbalzare su se occorre.",
        "Adelante, no te preocupes; puedo ver un MUELLE ahí abajo que nos permitirá rebotar en caso necesario."
    };

    /**
     * Names the key as "ACTION (or 5)", matching controlsHelpTexts, where the same key is given as
     * the action key or 5.
     */
    public static final String[] penguinBonusLine = {
        "A penguin, HURRY, push ACTION (or 5) to slap him! It will be our little bonus...  ",
        "Un pingouin, vite, appuie sur ACTION (ou 5) pour le dézinguer ! Ce sera notre bonus... ",
        "Ein Pinguin, SCHNELL, drück ACTION (oder 5), um ihm eine zu verpassen! Das wird unser Bonus... ",
        "Un pinguino, presto, premi ACTION (o 5) per tramortirlo! Sarà il nostro bonus... ",
        "Un pingüino, DATE PRISA, pulsa ACCIÓN (ó 5) para DARLE UNA BOFETADA! Será nuestro bonus... "
    };

    public static final String[] assemblyLineIntro = {
        "So this is the ASSEMBLY LINE! If I am correct, the metal scraps enter from here...",
        "La fameuse CHAINE de MONTAGE ! Les pièces arrivent donc par ici... ",
        "Das berühmte MONTAGEBAND! Wenn ich das richtig sehe, kommt der Schrott hier an... ",
        "Toh, la CATENA DI MONTAGGIO! Se non mi sbaglio, la ferraglia dovrebbe entrare da qui...",
        "¡Así que esta es la CADENA DE MONTAJE! Las piezas de metal entran por aquí... "
    };

    public static final String[] pipeExitLine = {
        "... yes, and they exit the room through the BLUE PIPE.",
        "... oui, et elles sont absorbées par le TUYAU BLEU.",
        "... und verschwindet durch das BLAUE ROHR.",
        "...già, e viene espulsa attraverso il TUBO BLU.",
        "... sí, y salen de la habitación mediante el TUBO AZUL."
    };

    public static final String[] destroyMachineLine = {
        "We must destroy this evil machine!",
        "Faut qu'on casse ce truc infernal !",
        "Wir müssen diese teuflische Maschine zerstören!",
        "Dobbiamo distruggere questa macchina infernale!",
        "¡Tenemos que destruir esta malvada máquina!"
    };

    public static final String[] pushCrateLine = {
        "I know what we'll do! Let's push this CRATE in the PIPE, it will destroy the system!",
        "Tu sais quoi, on va pousser cette CAISSE dans le TUYAU, ça va bloquer la machine !",
        "Ich weiß, was wir machen! Wir schieben diese KISTE ins ROHR, dadurch wird das System zerstört!",
        "So come fare! Spingiamo questa CASSA nel TUBO, ingolferemo la macchina!",
        "¡Ya sé lo que haremos! Vamos a empujar esta CAJA hacia el TUBO, ¡destruirá el sistema!"
    };

    /**
     * Together with preciseAnswer it forms a question and answer pair of consecutive textTable
     * entries.
     */
    public static final String[] actionKeyQuestion = {
        "Pushing the ACTION key right?",
        "En appuyant sur ACTION, c'est ça ?",
        "Mit der ACTION Taste, richtig?",
        "Premendo su ACTION, giusto?",
        "Pulsando la tecla ACCIÓN ¿verdad?"
    };

    public static final String[] preciseAnswer = {
        "Precisely!", "Précisément !", "Genau!", "Esatto!", "¡Exacto!"
    };

    /**
     * Only the English entry contains a '=' separator; the other four translations are single runs
     * of text.
     */
    public static final String[] apocalypseWarning = {
        "SCHBLIM BLAM, the Apocalypse =is near! EVERYTHING IS ABOUT TO BLOW ! Run Leo, RUN to the EXIT door!",
        "SCHBLIM BLAM, l'Apocalypse est proche ! TOUT VA PETER ! Vite, retournons à la porte EXIT.",
        "SCHBLIM BLAM, die Apokalypse ist nahe! ALLES GEHT IN DIE LUFT! Lauf Leo, SCHNELL zum Ausgang!",
        "PATAPUM, arriva l'Apocalisse! STA PER SALTARE TUTTO! Corri Leo, CORRI verso la porta di USCITA!",
        "¡SCHBLIM BLAM, el Apocalipsis está cerca! ¡VA A SALTAR TODO POR LOS AIRES! Corre Leo, CORRE hacia la puerta de SALIDA!"
    };

    public static final String[] useSpringsHint = {
        "Use the SPRINGS to bounce back up!",
        "Utilise les RESSORTS pour remonter !",
        "Benutz die FEDERN um wieder hoch zu springen!",
        "Sfrutta le MOLLE per rimbalzare!",
        "¡Utiliza los MUELLES para rebotar!"
    };

    public static final String[] pipeDangerWarning = {
        "Watch out! Do not fall in the PIPE, it would crush us in a second!",
        "Attention à ne pas tomber dans le TUYAU, il nous broierait en moins de deux.",
        "Achtung! Fall nicht ins ROHR, dort würden wir sofort zerquetscht!",
        "Occhio a non cadere nel TUBO, ti stritolerebbe in un attimo!",
        "¡Cuidado! ¡No te caigas en el TUBO, nos aplastará en un segundo!"
    };

    /**
     * One of the longest dialogue texts; the Spanish and French versions run to well over a
     * hundred characters, so text areas fitted to English may be too small.
     */
    public static final String[] meterHintLine = {
        "Check out the METER in the top right corner. We must demolish this room before the foreman has checked the displayed number of metal scraps.",
        "Vise un peu le COMPTEUR en haut à droite, il faut tout casser avant que le contre-maître ait atteint son quota de ferraille.",
        "Achte auf den ZÄHLER rechts oben in der Ecke. Wir müssen den Raumzerstören, ehe der Vorarbeiter die Zahl der Schrotteile abgelesen hat.",
        "Controlla il CONTATORE sull'angolo in alto a destra. Dobbiamo distruggere il locale prima che il caposquadra raggiunga la sua quota di ferraglia.",
        "Verifica el CONTADOR en la esquina superior derecha. Tenemos que derribar esta habitación antes de que el capataz compruebe el número mostrado de piezas de metal."
    };

    public static final String[] firstRoomDestroyedLine = {
        "Great! We have destroyed the first room! Let's see what we have here... ",
        "Bravo ! On a réussi à détruire la salle précédente. Passons à celle-ci... ",
        "Super! Den ersten Raum haben wir zerstört! Mal sehen, was hier ist... ",
        "Evviva! Abbiamo distrutto il primo locale. E qui cosa ci sarà... ",
        "¡Genial! ¡Hemos destruido la primera habitación! Vamos a ver qué tenemos aquí... "
    };

    public static final String[] grappleLassoLine = {
        "Leo, throw me as a lasso from this GRAPPLE tile pushing the ACTION key.",
        "Léo... Utilise-moi comme un lasso depuis cette case GRAPPIN en appuyant sur la touche ACTION.",
        "Leo, wirf mir von dieser GREIFER-Platte aus ein Lasso zu, drück dazu ACTION.",
        "Leo, lanciami un lasso da questa casella RAMPINO premendo su ACTION .",
        "Leo, lánzame como un lazo desde esta caja LANZADERA pulsando la tecla ACCIÓN."
    };

    /**
     * Very short replies like this one still carry a non-empty entry for every language.
     */
    public static final String[] huhLine = {
        "Huh?", "Hein ?", "Hä?", "Eh?", "¿Qué?"
    };

    public static final String[] grappleAimLine = {
        "Come on... Aim at another GRAPPLE tile with the cursor, push ACTION again and whizz, I'll get you there in a second!",
        "Oui, vise une autre case GRAPPIN avec le curseur, appuie à nouveau sur ACTION et whizz, en un clin d'oeil je t'y propulse !",
        "Mach schon... Ziele mit dem Cursor auf eine andere GREIFER-Platte, drücke noch mal ACTION und zack, habe ich dich!",
        "Avanti... Mira a un'altra casella RAMPINO con il cursore, premi ACTION di nuovo e fiondati, ti ci porto in un secondo!",
        "¡Vamos... Busca otra caja LANZADERA con el cursor, pulsa ACCIÓN otra vez y sal zumbando, te pillaré en un segundo!"
    };

    public static final String[] okImmediateLine = {
        "OK my useful friend, I'll try it immediately.",
        "Ca marche mon petit Flex, j'essaie tout de suite.",
        "OK, mein nützlicher Freund, ich versuch'es sofort!",
        "OK amico, ci provo subito.",
        "Esto funciona mi querido amigo, lo probaré de inmediato."
    };

    public static final String[] smallStepLine = {
        "A small step for me, a giant leap for the chickenkind!",
        "Un petit pas pour moi ; un pas de géant pour le poulailler !",
        "Ein kleiner Schritt für mich, ein Riesenschritt für die Hühnerwelt!",
        "Un piccolo passo per me, un passo da gigante per tutto il pollame!",
        "¡Un pequeño paso para mí, un paso de gigante para el gallinero!"
    };

    public static final String[] airMovementHint = {
        "Hey! Over here! Remember you can move and change direction in the air.",
        "Eh ! Oh ! Léo ! Souviens-toi que tu peux te déplacer et nous orienter en vol.",
        "He! Hier drüben! Denk dran, du kannst beim Fliegen die Richtung ändern.",
        "Ehi! Di qua! Ricorda che puoi spostarti e cambiare direzione a mezz'aria.",
        "¡Eh! ¡Por aquí! Acuérdate que puedes desplazarte y cambiar de dirección en el aire."
    };

    public static final String[] cannotFlyLine = {
        "You very well know I can't fly... ",
        "Mais tu sais bien que je ne peux pas voler...  ",
        "Du weißt genau, dass ich nicht fliegen kann... ",
        "Lo sai bene che non so volare... ",
        "Sabes muy bien que no puedo volar... "
    };

    /**
     * Each translation has exactly one '=' separator, between the short reply and the explanation
     * that follows it.
     */
    public static final String[] bounceFallLine = {
        "...sure...=I am talking about the bouncing, the falling... ",
        "...mais oui...=Je te parle des rebonds sur les RESSORTS, des chutes... ",
        "Klar... =Ich meine das Hüpfen auf den FEDERN beim Fallen... ",
        "...lo so, lo so...=Sto parlando di cadere e rimbalzare... ",
        "... que sí...= Te estoy hablando de rebotar, la caída... "
    };

    public static final String[] okFlexLine = {
        "Ooooh K Flex! I'll think about it.",
        "Aaaah OK ! J'y penserai très cher Flex.",
        "OK, Flex! Ich werd dran denken.",
        "Okkei Flex! Me ne ricorderò.",
        "¡Aaaaah Ok Flex! Lo pensaré."
    };

    public static final String[] bizarreCratesLine = {
        "It's bizarre;there are wooden AND iron crates... ",
        "C'est bizarre, il y a des caisses en bois et d'autres en métal...  ",
        "Komisch, es gibt Kisten aus Holz und welche aus Metall... ",
        "Che strano;ci sono casse di legno E di ferro... ",
        "Es extraño; hay cajas de madera Y de hierro... "
    };

    public static final String[] bizarreQuestionLine = {
        "Did you say BIZARRE ?!?!",
        "Vous avez dit BIZARRE ?!?!",
        "Sagtest du KOMISCH?!?!?!",
        "Strano? Hai detto STRANO?!?!",
        "¿Has dicho EXTRAÑO?!?!"
    };

    public static final String[] bonusPenguinLine = {
        "You don't have to ice all the penguins, it is a BONUS baby.",
        "T'es pas obligé de refroidir tous les pingouins, c'est du BONUS.",
        "Du musst nicht alle Pinguine einfrieren,das ist nur ein BONUS.",
        "Non c'è bisogno di congelare tutti i pinguini, questo è un BONUS baby.",
        "No tienes que congelar a todos los pingüinos, es un BONUS."
    };

    public static final String[] chargeLine = {
        "I sometimes wonder who's in charge. Or do I?",
        "Des fois je me demande qui décide ? C'est toi ou c'est moi ?",
        "Manchmal frage ich mich, wer hier zu bestimmen hat.Du oder ich?",
        "A volte mi domando proprio chi comanda qui. Eh?",
        "A veces me pregunto quién está al mando. ¿Acaso soy yo?"
    };

    /**
     * The German and Spanish entries split a long word across the separator as "-=", while the
     * other three translations have no '=' at all, so the break point is chosen per language.
     */
    public static final String[] conveyorBeltLine = {
        "Have you noticed that the red CONVEYOR BELTS are too fast for me?",
        "Tu as vu que les TAPIS rouges sont trop rapides pour moi ?",
        "Hast du bemerkt,dass die roten FÖRDER-=BÄNDER zu schnell für mich sind?",
        "Non vedi che i NASTRI TRASPORTATORI sono troppo veloci per me?",
        "¿Te has dado cuenta que las CINTAS TRAN-=SPORTADORAS rojas son demasiado rápidas para mí? "
    };

    public static final String[] chooseRightLine = {
        "Then choose the right ones to avoid moon walking... ",
        "Bah fais les bons choix alors !",
        "Dann such dir die richtigen aus,damit du nicht auf der Stelle läufst... ",
        "Basta scegliere quelli gusti... ",
        "Entonces elige las correctas para evitar irte hacia atrás..."
    };

    public static final String[] fishyLine = {
        "Something seems fishy in here... ",
        "Les apparences sont trompeuses... ",
        "Irgendetwas stimmt hier nicht... ",
        "Qui gatta ci cova... ",
        "Huele a chamusquina aquí... "
    };

    public static final String[] easyJobLine = {
        "I hate it when it looks like an easy job.",
        "Je n'aime pas quand ça a l'air trop facile.",
        "Gefällt mir gar nicht, wenn es so leicht aussieht.",
        "Odio quando tutto sembra troppo facile.",
        "Lo odio cuando parece que es muy fácil."
    };

    public static final String[] icarusLine = {
        "Having fun mister Icarus?",
        "Alors Icare on s'amuse bien ?",
        "Na Ikarus, macht's Spaß?",
        "Ti stai divertendo signor Icaro?",
        "¿Te lo estás pasando bien Sr. Icarus?"
    };

    public static final String[] otherPathLine = {
        "Don't you burn your wings insisting on one path, there are others... ",
        "Ne te brûle pas les ailes en insistant, il y a plusieurs chemins.",
        "Verbrenn dir auf diesem Weg nicht die Flügel, es gibt noch andere... ",
        "Non bruciarti le ali, se non va in un modo andrà in un altro... ",
        "No te quemes las alas insistiendo en este camino, hay muchos otros... "
    };

    /**
     * Forms a two-part sentence with pushActionAgainLine, which follows it in textTable; each of
     * the two halves ends or begins with an ellipsis to join them.
     */
    public static final String[] grappleThrowLine = {
        "If I'm on a GRAPPLE tile, and you wish to throw Flex straight ahead...",
        "Si je suis sur une case GRAPPIN et tu veux lancer Flex tout droit... ",
        "Wenn ich auf einer GREIFER-Platte bin und du FLEX geradeaus schleudern willst... ",
        "Se mi trovo in una casella RAMPINO e tu vuoi lanciare avanti Flex... ",
        "Si estoy sobre una caja LANZADERA, y tú quieres lanzar a Flex todo recto... "
    };

    public static final String[] pushActionAgainLine = {
        "...push ACTION key again, and I'll stretch, eyes closed, head first!",
        "...appuie à nouveau sur ACTION et je partirais la tête la première. ",
        "... drück noch einmal auf die ACTION Taste und los geht's!",
        "...premi ACTION di nuovo, e mi lancerò a occhi chiusi e testa bassa!",
        "... pulsa la tecla ACCIÓN otra vez, ¡saldré disparado con los ojos cerrados y de cabeza!"
    };

    public static final String[] lookAroundLine = {
        "Take your time and look around the room before rushing into battle.",
        "Prend le temps de regarder la salle avant de te lancer... ",
        "Sieh dich im Raum um, bevor du dich ins Getümmel stürzt... ",
        "Controlla bene il locale prima di buttarti nella mischia.",
        "Tómate tu tiempo para observar la habitación antes de lanzarte a la batalla."
    };

    /**
     * Short exchange with commandLine, the next entry in textTable; both arrays are written on one
     * line but follow the same five-language order.
     */
    public static final String[] reluctantLine = {
        "Ooh, noo, I dont wanna...", "Mais... Euuuh... j'aime pas...", "Äh..., ich will aber nicht...", "Oh nooo, non voglio...", "Oh no, no quiero..."
    };

    public static final String[] commandLine = {
        "You'll do as I say!", "Un point c'est tout !", "Mach schon!", "Fai come ti dico!", "¡Harás lo que yo te diga!"
    };

    public static final String[] grappleHeadLine = {
        "Leo, if my head touches a GRAPPLE tile, I'll hang on to it... even during a fall... Take advantage of it!",
        "Léo, il suffit que ma tête touche une case GRAPPIN pour que je m'accroche... Profites-en... ",
        "Leo, wenn mein Kopf eine Greiferplatte berührt, bleibe ich daran hängen... auch beim Fallen... Nutz das aus!",
        "Leo, mi basta toccare una casella RAMPINO con la testa per rimanerci appeso... anche in caduta... Approfittane!",
        "Leo, si mi cabeza toca una caja LANZADERA, me agarraré a ella... incluso durante la caída... ¡Aprovéchala!"
    };

    public static final String[] janeLine = {
        "Ouaaahh ïaaah ïaaah ïaaah ïaaaaah... Where is Jane?",
        "Ouaaahh ïaaah ïaaah ïaaah ïaaaaah...Où est Jane ?",
        "Aaaaaiiiiaa aaiiiiiaaa aaaahhhh... Wo ist Jane?",
        "Ouaaahh ïaaah ïaaah ïaaah ïaaaaah... Dov'è Jane?",
        "Ouaaahh ïaaah ïaaah ïaaah ïaaaaah... ¿Dónde está Jane?"
    };

    public static final String[] romeLine = {
        "All roads lead to Rome, let's destroy this damned machine! I believe I can FLY!",
        "Tous les chemins mènent à Rome, détruisons cette damned machine ! I believe I can FLY !",
        "Alle Wege führen nach Rom, los, zerstören wir die verdammte Maschine! I believe I can FLY!",
        "Tutte le strade portano a Roma,distruggiamo questa dannata macchina! I believe I can FLY!",
        "¡Todos los caminos conducen a Roma, vamos a destruir esta maldita máquina! ¡Creo que puedo VOLAR!"
    };

    public static final String[] skyLine = {
        "I believe I can touch the SKY! We nearly made it! Without this metal junk, Dr. Ping cannot build his machine anymore!",
        "I believe I can touch the SKY ! On a presque réussi ! Sans cette ferraille, Dr. Ping ne peut plus construire sa machine !",
        "I believe I can touch the SKY! Wir haben's fast geschafft. Ohne den Schrott kann Dr. Ping seine Maschine nicht mehr bauen!",
        "I believe I can touch the SKY! È quasi fatta! Senza questa ferraglia il Dr. Ping non potrà costruire la sua macchina!",
        "¡Creo que puedo tocar el CIELO! ¡Casi lo hemos conseguido! Sin esta chatarra, el Dr. Ping no podrá construir nunca más su máquina!"
    };

    public static final String[] factoryBlowLine = {
        "The entire factory is about to blow! We destroyed every single room! Let's get out of here before ending up sticks in a plate!!!",
        "L'usine entière va exploser, Léo ! On a réussi à tout détruire ! Tirons-nous vite fait d'ici avant de finir en brochettes !!!",
        "Die ganze Fabrik fliegt in die Luft! Wir haben alle Räume zerstört! Raus hier, bevor wir am Bratspieß enden!!!",
        "La fabbrica sta per saltare! Abbiamo distrutto tutti i locali. Fuori di qui prima che ci faccia in spiedini!",
        "¡La fábrica entera está a punto de explotar! Hemos conseguido destruir todas las habitaciones! ¡Salgamos de aquí antes de que acabemos como pinchitos!"
    };

    /**
     * Each translation has exactly one '$', at the spot where the number belongs in the sentence.
     * Nothing in this class replaces it, so any code that fills it in depends on that token being
     * present in all five entries.
     */
    public static final String[] roomDestroyedFormat = {
        "Room $ destroyed!", "Salle $ détruite !", "Raum $ zerstört!", "Locale $ distrutto!", "¡Habitación $ destruida!"
    };

    /**
     * These labels start the score-screen group in textTable (alertBonusTitle, combinedTotalLabel,
     * scoreLabel, pointsUnitLabel, roomLabel, newHighscoreMessage).
     */
    public static final String[] alertBonusTitle = {
        "Alert Bonus", "Bonus Alerte", "Alarmbonus", "Bonus Allerta", "Alerta Bonus"
    };

    public static final String[] combinedTotalLabel = {
        "COMBINED TOTAL", "TOTAL CUMULE", "GESAMTSUMME", "TOTALE ACCUMULATO", "TOTAL ACUMULADO"
    };

    public static final String[] scoreLabel = {
        "Score", "Score", "Punktestand", "Score", "Puntuación"
    };

    /**
     * The German and Italian units are full words ("Punkte", "punti"), while the others use "pts";
     * newHighscoreMessage repeats the same unit for each language.
     */
    public static final String[] pointsUnitLabel = {
        "pts", "pts", "Punkte", "punti", "pts"
    };

    public static final String[] roomLabel = {
        "Room", "Salle", "Raum", "Locale", "Habitación"
    };

    /**
     * Each entry puts "==" before the '$', so two separators come between the heading and the
     * score. The unit after the number matches pointsUnitLabel for the same language.
     */
    public static final String[] newHighscoreMessage = {
        "New Highscore!==$ pts", "Nouveau Highscore !==$ pts", "Neuer Highscore!==$ Punkte", "Nuovo Highscore!==$ punti", "¡Nuevo Record!==$ pts"
    };

    public static final String[] moreGamesLabel = {
        "More Games", "Plus de jeux", "Mehr Spiele", "Più giochi ", "Más Juegos"
    };

    /**
     * The same credits string is repeated for all five languages, so an edit has to be made to all
     * five copies, or some languages will show different credits. Groups are split by "==" and
     * lines inside a group by a single '='.
     */
    public static final String[] creditsText = {
        "The Penguin Menace=V01.01.41"
        + "==KESTREL 2006=="
        + "Produced by=Alain MOREAU=="
        + "Keyboards=Bruno LEROY=Cedric FAURE=Denis GARNIER=="
        + "Guitar=Emile ROUSSEAU=="
        + "Drums=Felix BONNET=="
        + "Lights=Gilles MERCIER=="
        + "Chorus=H. BLANC=I. FONTAINE-CHEVALIER=J. ROBIN=K. GIRARD=="
        + "Muse & Groupie=Lucas ANDRE & MP=="
        + "Mille Mercis à Nino=pour son sourire...",
        "The Penguin Menace=V01.01.41"
        + "==KESTREL 2006=="
        + "Produced by=Alain MOREAU=="
        + "Keyboards=Bruno LEROY=Cedric FAURE=Denis GARNIER=="
        + "Guitar=Emile ROUSSEAU=="
        + "Drums=Felix BONNET=="
        + "Lights=Gilles MERCIER=="
        + "Chorus=H. BLANC=I. FONTAINE-CHEVALIER=J. ROBIN=K. GIRARD=="
        + "Muse & Groupie=Lucas ANDRE & MP=="
        + "Mille Mercis à Nino=pour son sourire...",
        "The Penguin Menace=V01.01.41"
        + "==KESTREL 2006=="
        + "Produced by=Alain MOREAU=="
        + "Keyboards=Bruno LEROY=Cedric FAURE=Denis GARNIER=="
        + "Guitar=Emile ROUSSEAU=="
        + "Drums=Felix BONNET=="
        + "Lights=Gilles MERCIER=="
        + "Chorus=H. BLANC=I. FONTAINE-CHEVALIER=J. ROBIN=K. GIRARD=="
        + "Muse & Groupie=Lucas ANDRE & MP=="
        + "Mille Mercis à Nino=pour son sourire...",
        "The Penguin Menace=V01.01.41"
        + "==KESTREL 2006=="
        + "Produced by=Alain MOREAU=="
        + "Keyboards=Bruno LEROY=Cedric FAURE=Denis GARNIER=="
        + "Guitar=Emile ROUSSEAU=="
        + "Drums=Felix BONNET=="
        + "Lights=Gilles MERCIER=="
        + "Chorus=H. BLANC=I. FONTAINE-CHEVALIER=J. ROBIN=K. GIRARD=="
        + "Muse & Groupie=Lucas ANDRE & MP=="
        + "Mille Mercis à Nino=pour son sourire...",
        "The Penguin Menace=V01.01.41"
        + "==KESTREL 2006=="
        + "Produced by=Alain MOREAU=="
        + "Keyboards=Bruno LEROY=Cedric FAURE=Denis GARNIER=="
        + "Guitar=Emile ROUSSEAU=="
        + "Drums=Felix BONNET=="
        + "Lights=Gilles MERCIER=="
        + "Chorus=H. BLANC=I. FONTAINE-CHEVALIER=J. ROBIN=K. GIRARD=="
        + "Muse & Groupie=Lucas ANDRE & MP=="
        + "Mille Mercis à Nino=pour son sourire..."
    };

    // All localized texts (except language codes/names and level names), each indexed by language
    public static final String[][] textTable = {
        yesLabels, noLabels, backLabels, okLabels, cancelLabels, removeLabels, pauseLabels, waitMessages,
        freeMemoryMessages, offLabels, lowLabels, normalLabels, onLabels, quitPrompts, mainMenuPrompts,
        resetGameLabels, deleteSavesPrompts, playLabels, highScoresLabels, optionsLabels, soundLabels,
        vibrateLabels, helpLabels, controlsLabels, instructionsLabels, creditsLabels, quitLabels, languageLabels,
        controlsHelpTexts, missionBriefTexts, helloLabels, toFlexTitles, boingFlapTitles, diePenguinsTitles,
        metallicTrickTitles, aeroLeoTitles, beakBusterTitles, fromAToZTitles, antiflexiTitles, fourSeasonsTitles,
        flyingCarpetsTitles, mazeIncTitles, roomDiscoveryLine, startExploringReply, exitDoorLine,
        escapeReassuranceLine, fallWarningLine, springReassuranceLine, penguinBonusLine, assemblyLineIntro,
        pipeExitLine, destroyMachineLine, pushCrateLine, actionKeyQuestion, preciseAnswer, apocalypseWarning,
        useSpringsHint, pipeDangerWarning, meterHintLine, firstRoomDestroyedLine, grappleLassoLine, huhLine,
        grappleAimLine, okImmediateLine, smallStepLine, airMovementHint, cannotFlyLine, bounceFallLine,
        okFlexLine, bizarreCratesLine, bizarreQuestionLine, bonusPenguinLine, chargeLine, conveyorBeltLine,
        chooseRightLine, fishyLine, easyJobLine, icarusLine, otherPathLine, grappleThrowLine,
        pushActionAgainLine, lookAroundLine, reluctantLine, commandLine, grappleHeadLine, janeLine, romeLine,
        skyLine, factoryBlowLine, roomDestroyedFormat, alertBonusTitle, combinedTotalLabel, scoreLabel,
        pointsUnitLabel, roomLabel, newHighscoreMessage, moreGamesLabel, creditsText
    };

    /**
     * Stored as byte 1 of the save record by save() and restored by load(). This class puts no
     * range check on it, so whatever byte was stored comes back unchanged.
     */
    public static byte musicVolume;

    /**
     * Stored as byte 2 of the save record, written as 1 or 0. load() treats any nonzero byte as
     * true.
     */
    public static boolean vibrateEnabled;

    /**
     * Has 36 slots, one for each .png name at indices 0 to 35 of resourceFileNames (for example 10
     * is "font2.png" and 35 is "worms.png"). The first value of each imageRegions row is an index
     * into this array. For example, the row {15, 69, 0, 15, 26, 0, 5, 25} names image 15
     * ("interface2.png"), a 15-by-26 rectangle at (69, 0), transform 0 and offsets 5 and 25. Slots
     * stay null until something stores an image in them.
     */
    public static Image[] sprites = new Image[36];

    // Each entry: image index, source x, y, width, height, transform, optional anchor offsets
    public static final short[][] imageRegions = {
        {15, 69, 0, 15, 6, 0}, {15, 69, 0, 15, 26, 0, 5, 25}, {15, 69, 0, 15, 26, 0},
        {15, 69, 0, 15, 26, 0, 10, 25}, {8, 0, 0, 23, 21, 0}, {8, 0, 0, 23, 21, 0, 16, 10},
        {8, 0, 36, 15, 13, 0}, {8, 0, 36, 15, 13, 0, 7, 2}, {8, 23, 17, 20, 16, 0},
        {8, 23, 17, 20, 16, 0, 13, 6}, {8, 23, 0, 22, 17, 0}, {8, 23, 0, 22, 17, 0, 14, 9},
        {8, 0, 21, 22, 15, 0}, {8, 0, 21, 22, 15, 0, 14, 11}, {8, 22, 33, 21, 14, 0},
        {8, 22, 33, 21, 14, 0, 13, 13}, {13, 13, 18, 10, 10, 0}, {13, 13, 18, 10, 10, 0, 2},
        {13, 0, 18, 13, 14, 0}, {13, 0, 18, 13, 14, 0, 7, 7}, {13, 0, 0, 18, 18, 0},
        {13, 0, 0, 18, 18, 0, 12, 12}, {31, 0, 25, 25, 25, 0}, {31, 0, 25, 25, 25, 0, 17, 17},
        {31, 0, 0, 25, 25, 0}, {31, 0, 0, 25, 25, 0, 17, 17}, {4, 0, 0, 24, 17, 0}, {4, 0, 0, 24, 17, 0, 0, 23},
        {4, 24, 17, 6, 17, 0}, {4, 24, 17, 6, 17, 0, -18, 18}, {4, 0, 17, 24, 17, 0},
        {4, 0, 17, 24, 17, 0, 0, 23}, {4, 24, 0, 6, 17, 0}, {4, 24, 0, 6, 17, 0, 0, 23},
        {16, 46, 23, 41, 23, 0}, {16, 46, 23, 41, 23, 0, 14, 11}, {16, 46, 0, 43, 23, 0},
        {16, 46, 0, 43, 23, 0, 13, 12}, {16, 0, 0, 46, 24, 0}, {16, 0, 0, 46, 24, 0, 17, 11},
        {16, 72, 49, 30, 24, 0}, {16, 72, 49, 30, 24, 0, 18, 12}, {16, 89, 0, 41, 23, 0},
        {16, 89, 0, 41, 23, 0, 27, 11}, {16, 0, 48, 43, 23, 0}, {16, 0, 48, 43, 23, 0, 28, 11},
        {16, 0, 24, 46, 24, 0}, {16, 0, 24, 46, 24, 0, 28, 12}, {16, 116, 26, 30, 24, 0},
        {16, 116, 26, 30, 24, 0, 11, 12}, {14, 0, 0, 35, 34, 0}, {14, 35, 0, 35, 34, 0}, {14, 70, 0, 35, 34, 0},
        {11, 0, 21, 25, 20, 0}, {11, 0, 21, 25, 20, 0, -16, 6}, {11, 0, 0, 24, 21, 0},
        {11, 0, 0, 24, 21, 0, -16, 9}, {11, 0, 41, 25, 20, 0}, {11, 0, 41, 25, 20, 0, -16, 6},
        {2, 17, 0, 15, 19, 0}, {2, 17, 0, 15, 19, 0, 4, 11}, {2, 46, 0, 14, 18, 0}, {2, 46, 0, 14, 18, 0, 3, 9},
        {2, 74, 0, 13, 19, 0}, {2, 74, 0, 13, 19, 0, 2, 11}, {2, 100, 0, 13, 18, 0},
        {2, 100, 0, 13, 18, 0, 3, 9}, {2, 32, 0, 14, 19, 0}, {2, 32, 0, 14, 19, 0, 7, 11},
        {2, 60, 0, 14, 18, 0}, {2, 60, 0, 14, 18, 0, 7, 9}, {2, 87, 0, 13, 19, 0}, {2, 87, 0, 13, 19, 0, 5, 11},
        {2, 113, 0, 13, 18, 0}, {2, 113, 0, 13, 18, 0, 5, 9}, {2, 0, 0, 17, 18, 0}, {2, 0, 0, 17, 18, 0, 7, 12},
        {5, 0, 25, 25, 25, 0}, {5, 0, 25, 25, 25, 0, 12, 12}, {5, 0, 0, 25, 25, 0},
        {5, 0, 0, 25, 25, 0, 11, 11}, {35, 0, 5, 6, 5, 0}, {35, 0, 5, 6, 5, 0, 0, 2}, {35, 0, 0, 6, 5, 0},
        {35, 0, 0, 6, 5, 0, 7, 2}, {16, 100, 100, 18, 25, 0}, {16, 100, 100, 18, 25, 0, 3, 13},
        {16, 136, 101, 18, 24, 0}, {16, 136, 101, 18, 24, 0, 4, 15}, {16, 118, 101, 18, 25, 0},
        {16, 118, 101, 18, 25, 0, 6, 13}, {16, 154, 95, 18, 24, 0}, {16, 154, 95, 18, 24, 0, 7, 15},
        {16, 82, 100, 18, 26, 0}, {16, 82, 100, 18, 26, 0, 1, 18}, {16, 134, 75, 18, 26, 0},
        {16, 134, 75, 18, 26, 0, 9, 18}, {16, 147, 53, 21, 21, 0}, {16, 147, 53, 21, 21, 0, 9, 13},
        {16, 124, 53, 23, 22, 0}, {16, 124, 53, 23, 22, 0, 11, 13}, {16, 152, 74, 21, 21, 0},
        {16, 152, 74, 21, 21, 0, 9, 13}, {16, 111, 77, 23, 22, 0}, {16, 111, 77, 23, 22, 0, 11, 13},
        {16, 102, 50, 22, 27, 0}, {16, 102, 50, 22, 27, 0, 11, 23}, {16, 146, 26, 22, 27, 0},
        {16, 146, 26, 22, 27, 0, 9, 23}, {16, 0, 71, 29, 27, 0}, {16, 0, 71, 29, 27, 0, 21, 18},
        {16, 87, 23, 29, 26, 0}, {16, 87, 23, 29, 26, 0, 21, 18}, {16, 130, 0, 29, 26, 0},
        {16, 130, 0, 29, 26, 0, 21, 18}, {16, 29, 100, 28, 25, 0}, {16, 29, 100, 28, 25, 0, 19, 14},
        {16, 43, 48, 29, 27, 0}, {16, 43, 48, 29, 27, 0, 14, 18}, {16, 0, 98, 29, 26, 0},
        {16, 0, 98, 29, 26, 0, 14, 18}, {16, 29, 75, 29, 25, 0}, {16, 29, 75, 29, 25, 0, 14, 18},
        {16, 58, 75, 28, 25, 0}, {16, 58, 75, 28, 25, 0, 14, 14}, {16, 57, 100, 25, 23, 0},
        {16, 57, 100, 25, 23, 0, 4, 11}, {16, 86, 77, 25, 23, 0}, {16, 86, 77, 25, 23, 0, 21, 11},
        {31, 25, 0, 25, 25, 0}, {31, 25, 0, 25, 25, 0, 12, 14}, {31, 0, 50, 25, 25, 0},
        {31, 0, 50, 25, 25, 0, 12, 13}, {12, 0, 17, 24, 15, 0}, {12, 0, 17, 24, 15, 0, 16, 4},
        {12, 0, 0, 23, 17, 0}, {12, 0, 0, 23, 17, 0, 15, 9}, {31, 75, 125, 16, 14, 0},
        {31, 75, 125, 16, 14, 0, -7, 17}, {31, 100, 100, 16, 14, 0}, {31, 100, 100, 16, 14, 0, -7, 8},
        {31, 25, 25, 25, 25, 0}, {31, 50, 0, 25, 25, 0}, {31, 50, 25, 25, 25, 0}, {31, 75, 0, 25, 25, 0},
        {31, 0, 75, 25, 25, 0}, {31, 25, 50, 25, 25, 0}, {33, 0, 0, 25, 13, 0}, {33, 0, 25, 25, 13, 0},
        {33, 25, 0, 25, 13, 0}, {33, 0, 50, 25, 13, 0}, {33, 50, 25, 25, 13, 0}, {33, 25, 50, 25, 13, 0},
        {33, 50, 0, 25, 13, 0}, {33, 25, 25, 25, 13, 0}, {31, 0, 100, 25, 25, 0}, {31, 25, 75, 25, 25, 0},
        {31, 50, 50, 25, 25, 0}, {31, 75, 25, 25, 25, 0}, {31, 100, 0, 25, 25, 0},
        {31, 1, 126, 23, 24, 0, -1, -1}, {31, 25, 101, 25, 24, 0, 0, -1}, {31, 50, 76, 25, 24, 0, 0, -1},
        {31, 75, 50, 25, 25, 0}, {31, 100, 25, 25, 25, 0}, {31, 25, 132, 25, 11, 0, 0, -7},
        {31, 50, 101, 25, 24, 0, 0, -1}, {31, 75, 75, 25, 25, 0}, {31, 100, 50, 25, 25, 0},
        {33, 50, 50, 25, 9, 0}, {31, 75, 100, 25, 22, 0}, {31, 50, 125, 25, 22, 0}, {1, 3, 51, 19, 25, 0, -3},
        {7, 0, 0, 25, 29, 0}, {7, 0, 0, 25, 29, 0}, {7, 0, 29, 25, 29, 0}, {7, 0, 29, 25, 29, 0},
        {31, 100, 76, 25, 21, 0, 0, -1}, {1, 76, 0, 25, 25, 0}, {1, 25, 51, 25, 25, 0}, {1, 76, 25, 25, 25, 0},
        {1, 101, 0, 25, 25, 0}, {1, 101, 25, 24, 25, 0}, {1, 126, 0, 24, 25, 0}, {0, 0, 65, 13, 8, 0, 0, -3},
        {0, 13, 62, 13, 10, 0}, {0, 0, 47, 32, 6, 0, 0, -1}, {0, 0, 54, 32, 8, 0}, {0, 0, 0, 34, 21, 0},
        {0, 0, 25, 34, 21, 0, 0, -2}, {3, 0, 25, 25, 25, 0}, {3, 0, 0, 25, 25, 0}, {17, 53, 0, 23, 19, 0},
        {17, 53, 0, 23, 19, 0, -2, -4}, {17, 0, 0, 30, 17, 0}, {17, 0, 0, 30, 17, 0, 0, -4},
        {17, 30, 0, 23, 20, 0}, {17, 30, 0, 23, 20, 0, 0, -4}, {1, 50, 51, 22, 25, 0}, {1, 76, 50, 22, 25, 0},
        {1, 101, 50, 22, 25, 0}, {1, 126, 25, 25, 25, 0}, {1, 0, 0, 76, 51, 0}, {1, 126, 50, 25, 23, 0},
        {14, 105, 0, 25, 25, 0}, {14, 130, 0, 25, 25, 0}, {15, 0, 29, 81, 18, 0}, {15, 0, 0, 54, 29, 0},
        {10, 0, 0, 5, 7, 0}, {10, 45, 0, 5, 7, 0}, {10, 5, 0, 5, 7, 0}, {10, 10, 0, 5, 7, 0},
        {10, 15, 0, 5, 7, 0}, {10, 20, 0, 5, 7, 0}, {10, 25, 0, 5, 7, 0}, {10, 30, 0, 5, 7, 0},
        {10, 35, 0, 5, 7, 0}, {10, 40, 0, 5, 7, 0}
    };

    /**
     * Rows hold from one to ten shorts, so readers must use each row's own length. Some rows
     * repeat a value, for example {184, 184}, and one row is the single value {-1}.
     */
    public static final short[][] elementGroups = {
        {275, 274},
        {276, 277},
        {283, 284},
        {285, 286},
        {282, 281},
        {287, 288},
        {289, 290},
        {291, 292},
        {293, 294},
        {295, 296},
        {184, 184},
        {186, 186},
        {188, 190},
        {310, 310},
        {134, 134},
        {136, 138},
        {192, 209},
        {194, 209},
        {192, 210},
        {194, 210},
        {81, 211},
        {83, 211},
        {85, 212},
        {87, 212},
        {319, 319},
        {316, 315},
        {318, 317},
        {322, 322},
        {350, 348, 349, 351, 352, 353, 354, 355, 346, 347},
        {323, 323},
        {375, 356, 356},
        {375, 357, 357},
        {358, 358, 358},
        {359, 360, 360},
        {361, 361, 361},
        {370, 371, 372, 372, 372, 372},
        {370, 371, 371, 372, 372, 372},
        {350, 373, 373, 373, 373, 373},
        {217},
        {384},
        {218},
        {386},
        {219},
        {388},
        {209, 311},
        {390},
        {210, 312},
        {392},
        {211, 313},
        {394},
        {212, 314},
        {396},
        {303},
        {302},
        {398, 399},
        {399, 398},
        {307},
        {306},
        {402, 403},
        {403, 402},
        {305},
        {304},
        {406, 407},
        {407, 406},
        {309},
        {308},
        {410, 411},
        {411, 410},
        {213, 320},
        {220, 321},
        {414, 415},
        {221},
        {417},
        {222},
        {419},
        {223},
        {421},
        {-1},
        {423},
        {225, 324},
        {425},
        {280},
        {427},
        {279},
        {429},
        {278},
        {431},
        {226},
        {433},
        {228, 230},
        {435},
        {231},
        {437},
        {326},
        {325},
        {439, 440},
        {77, 108},
        {79, 108},
        {79, 110},
        {77, 112},
        {327, 327},
        {328, 328},
        {446, 446, 446, 446, 447},
        {463, 458},
        {57, 315},
        {55, 316},
        {244},
        {452},
        {245},
        {454},
        {334},
        {335, 336, 337, 338, 339},
        {340, 341, 342, 343},
        {344},
        {345}
    };

    /**
     * Holds 468 counters that start at zero when the class loads. This class neither reads nor
     * changes them, and the largest value in elementGroups, 463, falls within this range.
     */
    public static int[] imageRefCounts = new int[468];

    /**
     * Rows are 5, 6 or 7 ints long, so a reader must check a row's length before reading the
     * optional trailing values. The table has 7 rows, and that count also sizes roomTexts in
     * init(), giving one text slot per row. Rows 0 and 1 differ only in their first value (-1
     * against 28).
     */
    public static int[][] screenConfigs = {
        {-1, 100, 10, 16776960, 16711680},
        {28, 100, 10, 16776960, 16711680},
        {-1, 160, 270, 297644, 16711680, 80},
        {-1, 270, 300, 297644, 16711680, 100},
        {-1, 270, 300, 16711680, 0, 100, 100},
        {-1, 270, 300, 8229516, 0},
        {-1, 270, 300, 3883590, -1}
    };

    /**
     * Starts at 0, the first entry of languageCodes, until load() overwrites it. It indexes the
     * second dimension of levelNames and the only dimension of every other per-language array.
     */
    public static byte languageIndex = 0;

    /**
     * Each sequence is an array of frames. Most frames have two shorts, but the last twelve
     * sequences use four shorts per frame, so code has to check a frame's length before reading
     * past index 1. Some frames have -1 as their first value. The two sequences built from ids 213
     * to 216 repeat the same four-frame cycle, two times and eight times.
     */
    public static final short[][][] animationFrames = {
        {{104, 200}, {105, 200}, {106, 200}},
        {{71, 100}, {73, 100}, {75, 100}},
        {{89, 100}, {91, 100}, {93, 100}, {95, 100}},
        {{97, 100}, {99, 100}, {101, 100}, {103, 100}},
        {{103, 200}},
        {{95, 200}},
        {{195, 100}, {196, 100}},
        {{197, 100}, {198, 100}},
        {{199, 100}, {200, 100}},
        {{160, 1600}},
        {{162, 1600}},
        {{144, 200}, {146, 200}},
        {{140, 200}, {142, 200}},
        {{144, 200}},
        {{140, 200}},
        {{162, 400}},
        {{160, 400}},
        {{150, 400}},
        {{148, 400}},
        {{156, 200}, {158, 200}},
        {{152, 200}, {154, 200}},
        {{164, 100}, {166, 100}, {168, 100}, {170, 100}},
        {{172, 100}, {174, 100}, {176, 100}, {178, 100}},
        {{180, 200}},
        {{182, 200}},
        {{184, 200}},
        {{186, 200}},
        {{188, 200}},
        {{190, 200}},
        {{-1, 200}},
        {{201, 350}, {202, 350}},
        {{203, 350}, {204, 350}},
        {{205, 150}, {206, 150}},
        {{207, 150}, {208, 150}},
        {{-1, 350}, {-1, 350}},
        {{-1, 350}, {-1, 350}},
        {{-1, 150}, {-1, 150}},
        {{-1, 150}, {-1, 150}},
        {{132, 100}, {134, 100}},
        {{209, 50}, {363, 100}, {362, 200}},
        {{210, 50}, {365, 100}, {364, 200}},
        {{211, 100}, {366, 100}, {367, 200}},
        {{212, 100}, {368, 100}, {369, 200}},
        {{114, 200}, {116, 200}, {118, 200}, {120, 200}},
        {{122, 200}, {124, 200}, {126, 200}, {128, 200}},
        {{120, 200}},
        {{128, 200}},
        {{130, 1600}},
        {
            {213, 50},
            {214, 50},
            {215, 50},
            {216, 50},
            {213, 50},
            {214, 50},
            {215, 50},
            {216, 50}
        },
        {
            {213, 50},
            {214, 50},
            {215, 50},
            {216, 50},
            {213, 50},
            {214, 50},
            {215, 50},
            {216, 50},
            {213, 50},
            {214, 50},
            {215, 50},
            {216, 50},
            {213, 50},
            {214, 50},
            {215, 50},
            {216, 50},
            {213, 50},
            {214, 50},
            {215, 50},
            {216, 50},
            {213, 50},
            {214, 50},
            {215, 50},
            {216, 50},
            {213, 50},
            {214, 50},
            {215, 50},
            {216, 50},
            {213, 50},
            {214, 50},
            {215, 50},
            {216, 50}
        },
        {{108, 3500}, {110, 200}, {112, 300}},
        {{59, 200}, {61, 200}, {63, 200}, {65, 200}, {67, 200}, {69, 200}},
        {{224, 100}, {225, 100}, {224, 100}, {225, 500}},
        {{-1, 200}},
        {{-1, 200}},
        {{442, 200}, {443, 200}},
        {{444, 300}, {445, 800}},
        {{232, 200}, {233, 200}, {234, 200}, {235, 200}},
        {{236, 200}, {237, 200}},
        {{238, 300}, {239, 300}},
        {{240, 300}, {241, 300}},
        {{242, 300}, {243, 300}},
        {
            {316, 0, -57, -9},
            {316, 0, -56, -10},
            {316, 8425, 51, -10},
            {316, 19, 50, -10},
            {315, 8993, -56, -10},
            {315, 76, -56, -10}
        },
        {{247, 0, -61, -4}, {247, 0, -60, -5}, {247, 17437, -60, -5}, {247, 76, -60, -5}},
        {{251, 0, 35, -4}, {251, 0, 36, -5}, {251, 17437, 36, -5}, {251, 76, 36, -5}},
        {{249, 0, -49, -4}, {249, 0, -48, -5}, {249, 17437, -48, -5}, {249, 76, -48, -5}},
        {{249, 0, -19, -4}, {249, 0, -18, -5}, {249, 17437, -18, -5}, {249, 76, -18, -5}},
        {{249, 0, 11, -4}, {249, 0, 12, -5}, {249, 17437, 12, -5}, {249, 76, 12, -5}},
        {{18, 0, -58, 70}, {18, 0, -57, 70}, {18, 15578, -57, 70}, {18, 0, -57, 70}},
        {{333, 0, 134, 21}, {333, 0, 135, 20}, {333, 3000, 135, 20}, {333, 12578, -143, 1}, {333, 0, -143, 1}},
        {{332, 0, -143, 70}, {332, 0, -144, 70}, {332, 15578, 135, 60}, {332, 0, 135, 60}},
        {
            {331, 0, -104, 163},
            {331, 0, -105, 164},
            {331, 596, -105, 164},
            {331, 5407, 116, 153},
            {331, 9575, 116, 153},
            {331, 0, 116, 153}
        },
        {{319, 0, -61, -9}, {319, 0, -60, -10}, {319, 8425, 52, -10}, {319, 9012, -60, -10}, {319, 76, -60, -10}},
        {{451, 0, -61, -9}, {451, 0, -60, -10}, {451, 8425, 52, -10}, {451, 19, 51, -10}, {450, 8993, -60, -10}, {450, 76, -60, -10}}
    };

    /**
     * Has 54 slots, one for each entry of resourceFileNames, all null until filled. Since the
     * first 36 names are images, slots 36 to 39 line up with the .snd names and slots 40 to 53
     * with the .dat names.
     */
    public static byte[][] resourceData = new byte[54][];

    /**
     * The order fixes each file's index: 0 to 35 are images, 36 to 39 sounds and 40 to 53 data
     * files. The level files are listed in text-sort order, so level n for n from 1 to 9 sits at
     * index 43 + n, while levels 0, 10 and 11 sit at 41, 42 and 43. Mapping a level number to an
     * index therefore cannot just add one offset.
     */
    public static final String[] resourceFileNames = {
        "anim.png", "background.png", "basic_penguin.png", "block.png", "bumper.png", "cursor.png", "done.png", "exit.png",
        "explosion.png", "filao.png", "font2.png", "foreman.png", "ice.png", "impact.png", "interface.png", "interface2.png",
        "leo.png", "menu.png", "mountain_intro.png", "n0.png", "n1.png", "n2.png", "n3.png", "n4.png", "n5.png", "n6.png",
        "n7.png", "n8.png", "n9.png", "skeys.png", "splash.png", "tile.png", "timer_separation.png", "treadmills.png",
        "WapLink1.png", "worms.png", "intro_phase1.snd", "lvl_intro.snd", "theme.snd", "win.snd", "adventure.dat",
        "adventure_lev0_.dat", "adventure_lev10_.dat", "adventure_lev11_.dat", "adventure_lev1_.dat", "adventure_lev2_.dat",
        "adventure_lev3_.dat", "adventure_lev4_.dat", "adventure_lev5_.dat", "adventure_lev6_.dat", "adventure_lev7_.dat",
        "adventure_lev8_.dat", "adventure_lev9_.dat", "game.dat"
    };

    /**
     * One flag per imageRegions row, created by init() with every flag false. It is null before
     * init() runs.
     */
    public static boolean[] regionLoaded;

    /**
     * init() creates the outer array with one slot per screenConfigs row; each inner array starts
     * as null.
     */
    public static String[][] roomTexts;

    /**
     * Not part of the save record, since neither save() nor load() touches it. It keeps Java's
     * default of false until another class sets it.
     */
    public static boolean musicEnabled;

    /**
     * Set only by load() and only to true; nothing in this class clears it, so it stays set for
     * the rest of the run once raised.
     */
    public static boolean invalidLanguage;

    /**
     * addHighScore() keeps these in descending order, with unfilled ranks holding 0. They are
     * stored as three big-endian ints at bytes 3, 7 and 11 of the save record.
     */
    public static int[] highScores = new int[3];

    /**
     * Has 200 entries covering one full sine period, scaled so the peak is 32767: index 50 holds
     * 32767, index 100 is 0 and index 150 holds -32767. Each step is 1/200 of a turn, so the
     * cosine at index i is sineTable[(i + 50) % 200]. Multiplying by an entry and shifting right
     * by 15 scales by the sine: for index 25, 100 * 23170 >> 15 gives 70.
     */
    public static final short[] sineTable = {
        0, 1029, 2057, 3083, 4106, 5126, 6140, 7148, 8149, 9141, 10125, 11099, 12062, 13013, 13951, 14876, 15786, 16680, 17557,
        18418, 19260, 20083, 20887, 21669, 22431, 23170, 23886, 24579, 25248, 25891, 26509, 27101, 27666, 28204, 28714, 29196,
        29649, 30072, 30466, 30830, 31164, 31466, 31738, 31978, 32187, 32364, 32509, 32622, 32703, 32751, 32767, 32751, 32703,
        32622, 32509, 32364, 32187, 31978, 31738, 31466, 31164, 30830, 30466, 30072, 29649, 29196, 28714, 28204, 27666, 27101,
        26509, 25891, 25248, 24579, 23886, 23170, 22431, 21669, 20887, 20083, 19260, 18418, 17557, 16680, 15786, 14876, 13951,
        13013, 12062, 11099, 10125, 9141, 8149, 7148, 6140, 5126, 4106, 3083, 2057, 1029, 0, -1029, -2057, -3083, -4106, -5126,
        -6140, -7148, -8149, -9141, -10125, -11099, -12062, -13013, -13951, -14876, -15786, -16680, -17557, -18418, -19260,
        -20083, -20887, -21669, -22431, -23170, -23886, -24579, -25248, -25891, -26509, -27101, -27666, -28204, -28714, -29196,
        -29649, -30072, -30466, -30830, -31164, -31466, -31738, -31978, -32187, -32364, -32509, -32622, -32703, -32751, -32767,
        -32751, -32703, -32622, -32509, -32364, -32187, -31978, -31738, -31466, -31164, -30830, -30466, -30072, -29649, -29196,
        -28714, -28204, -27666, -27101, -26509, -25891, -25248, -24579, -23886, -23170, -22431, -21669, -20887, -20083, -19260,
        -18418, -17557, -16680, -15786, -14876, -13951, -13013, -12062, -11099, -10125, -9141, -8149, -7148, -6140, -5126, -4106,
        -3083, -2057, -1029
    };

    /**
     * Assigned once in the static initializer below, so it is ready before any method of this
     * class or any outside read of this field.
     */
    public static Font smallFont;

    static {
        // The device picks the closest system font it has for this face, style and size, so its
        // pixel height differs between handsets and should be measured rather than assumed.
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Creates the two tables whose sizes come from other arrays. Calling it again replaces them
     * with new arrays, which drops every loaded flag and every room text already stored.
     */
    public static void init() {
        regionLoaded = new boolean[imageRegions.length];
        roomTexts = new String[screenConfigs.length][];
    }

    /**
     * Writes i in big-endian order into four bytes starting at offset, so the buffer must reach
     * offset + 3. For example 0x12345678 becomes 0x12, 0x34, 0x56, 0x78. The shift on the top byte
     * copies the sign bit for negative values, but the byte cast keeps only the low eight bits, so
     * -1 still becomes four 0xFF bytes.
     */
    private static void writeInt(int i, byte[] data, int offset) {
        data[offset] = (byte) ((i & 0xFF000000) >> 24);
        data[offset + 1] = (byte) ((i & 0xFF0000) >> 16);
        data[offset + 2] = (byte) ((i & 0xFF00) >> 8);
        data[offset + 3] = (byte) (i & 0xFF);
    }

    /**
     * The reverse of writeInt. Masking each byte with 0xFF removes Java's sign extension, so FF FF
     * FF FE reads back as -2 and every int comes back exactly as written.
     */
    public static int readInt(byte[] data, int offset) {
        int result = data[offset + 3] & 0xFF;
        result |= (data[offset + 2] & 0xFF) << 8;
        result |= (data[offset + 1] & 0xFF) << 16;
        result |= (data[offset] & 0xFF) << 24;
        return result;
    }

    /**
     * Big-endian read of two bytes; 0x80 then 0x01 gives 0x8001, which the short cast turns into
     * -32767.
     */
    public static short readShort(byte[] data, int offset) {
        short result = (short) (data[offset + 1] & 0xFF);
        result = (short) (result | ((data[offset] & 0xFF) << 8));
        return result;
    }

    /**
     * The record is 19 (0x13) bytes: byte 0 language, byte 1 music volume, byte 2 vibrate flag,
     * bytes 3 to 14 the three high scores, and bytes 15 to 18 the highest unlocked value. Buffers
     * given to load() and save() must be at least this long.
     */
    public static int getSaveSize() {
        return 0x13;
    }

    /**
     * Reads the fields in the same order and at the same offsets that save() writes them, so the
     * two must change together.
     */
    public static void load(byte[] data) {
        languageIndex = data[0];
        // Because of the short-circuit, GameScreen.matchLocale() is only called when the stored
        // index is 5 or more. If it returns true the flag is left as it was, and the out-of-range
        // index is still kept in languageIndex.
        if (languageIndex >= languageNames.length && !GameScreen.matchLocale()) {
            invalidLanguage = true;
        }
        musicVolume = data[1];
        // Any nonzero byte counts as enabled.
        vibrateEnabled = (data[2] != 0);
        // Scores are read from offsets 3, 7 and 11 in stored order, with no re-sorting; the
        // descending order depends on what was saved.
        for (int i = 0; i < 3; i++) {
            highScores[i] = readInt(data, 3 + i * 4);
        }
        // Takes the last four bytes, offsets 15 to 18, as one big-endian int.
        GameScreen.highestUnlocked = readInt(data, 15);
    }

    /**
     * Fills the buffer in the layout load() expects; it does not write to storage itself.
     */
    public static void save(byte[] data) {
        data[0] = languageIndex;
        data[1] = musicVolume;
        // Always writes exactly 1 or 0, which load() turns back into true or false.
        data[2] = (byte) (vibrateEnabled ? 1 : 0);
        for (int i = 0; i < 3; i++) {
            writeInt(highScores[i], data, 3 + i * 4);
        }
        // Big-endian at offset 15, filling the last four of the 19 bytes.
        writeInt(GameScreen.highestUnlocked, data, 15);
    }

    /**
     * Clears the three scores and the unlock progress but leaves language, volume and vibrate as
     * they are. Nothing is written to the record store here, so the cleared values last only once
     * something saves them.
     */
    public static void reset() {
        for (int i = 0; i < 3; i++) {
            GameData.highScores[i] = 0;
        }
        GameScreen.highestUnlocked = 0;
    }

    /**
     * Puts score into the descending three-entry table and returns true only if it got in. For
     * example, with {500, 300, 100}, adding 400 passes rank 0, finds 300 < 400 at rank 1, moves
     * 300 down to rank 2 (dropping 100) and gives {500, 400, 300}.
     */
    public static boolean addHighScore(int score) {
        // A zero score never enters the table, which keeps 0 meaning an empty rank.
        if (score == 0) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            // Checked before the comparison at each rank, so a score equal to one already ranked
            // at or above the insertion point is refused. With {500, 300, 100}, adding 300 returns
            // false at rank 1.
            if (score == GameData.highScores[i]) {
                return false;
            }
            if (GameData.highScores[i] < score) {
                // Shift lower scores down and insert at this rank
                for (int j = 2; j >= i + 1; j--) {
                    // Copies from the bottom up so no entry is overwritten before it has moved;
                    // the old third score is lost. When i is 2 the loop body does not run and only
                    // the last rank is replaced.
                    GameData.highScores[j] = GameData.highScores[j - 1];
                }
                GameData.highScores[i] = score;
                // Saves at once, so a successful insert is written even if the caller never saves.
                GameUtils.saveRecordStore();
                return true;
            }
        }
        // Reached when the score is lower than all three entries, including a negative score
        // against empty ranks, since 0 < -5 is false.
        return false;
    }

    /**
     * Sets the colour through GameUtils.setColorRgb, then fills from (0, 0) to
     * GameScreen.screenWidth by GameScreen.screenHeight in g's current coordinates. A translated
     * or clipped g therefore covers only part of the display.
     */
    public static void fillScreen(Graphics g, int red, int green, int blue) {
        GameUtils.setColorRgb(g, red, green, blue);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
