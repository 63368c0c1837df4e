-- Vocabulary lessons, word lists and quick test (LanguagesListVC, SessionsListVC, WordsSelectVC,
-- VocabQuickTestVC, WordListChildVC): definition languages, the settings row, definitions per
-- language (topic 0 core, 1 IELTS, 2 TOEIC) and the learning tables, which start empty.
CREATE TABLE languages (language TEXT, lang_id TEXT, selected INTEGER);
INSERT INTO languages (language, lang_id, selected) VALUES ('Japanese', 'ja', 0), ('Spanish', 'es', 0);
CREATE TABLE settings (value1 INTEGER);
INSERT INTO settings (value1) VALUES (0);
CREATE TABLE def_es (word TEXT, def TEXT, topic INTEGER, learnt INTEGER);
INSERT INTO def_es (word, def, topic, learnt) VALUES
 ('apple', 'manzana', 0, 0), ('water', 'agua', 0, 0), ('house', 'casa', 0, 0), ('river', 'río', 0, 0),
 ('green', 'verde', 0, 0), ('happy', 'feliz', 0, 0), ('bread', 'pan', 0, 0), ('chair', 'silla', 0, 0),
 ('analyse', 'analizar', 1, 0), ('benefit', 'beneficio', 1, 0), ('concept', 'concepto', 1, 0), ('evidence', 'evidencia', 1, 0),
 ('invoice', 'factura', 2, 0), ('budget', 'presupuesto', 2, 0), ('contract', 'contrato', 2, 0), ('deadline', 'fecha límite', 2, 0);
CREATE TABLE def_ja (word TEXT, def TEXT, topic INTEGER, learnt INTEGER);
INSERT INTO def_ja (word, def, topic, learnt) VALUES
 ('apple', 'りんご', 0, 0), ('water', '水', 0, 0), ('house', '家', 0, 0), ('river', '川', 0, 0),
 ('green', '緑', 0, 0), ('happy', '幸せな', 0, 0), ('bread', 'パン', 0, 0), ('chair', '椅子', 0, 0),
 ('analyse', '分析する', 1, 0), ('benefit', '利益', 1, 0), ('concept', '概念', 1, 0), ('evidence', '証拠', 1, 0),
 ('invoice', '請求書', 2, 0), ('budget', '予算', 2, 0), ('contract', '契約', 2, 0), ('deadline', '締め切り', 2, 0);
CREATE TABLE learning (session_id INTEGER, topic INTEGER, status INTEGER, learn_date TEXT, words_total INTEGER);
CREATE TABLE learning_progress (session_id INTEGER, word TEXT, definition TEXT, pass1 INTEGER, pass2 INTEGER,
 pass3 INTEGER, pass4 INTEGER, pass5 INTEGER, pass6 INTEGER, pass7 INTEGER, pass8 INTEGER, pass9 INTEGER, pass10 INTEGER);
