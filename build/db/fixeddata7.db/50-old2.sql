-- Old-version screens (IdiomsListActivity, IdiomSearchActivity, DetailActivity, IrregularVerbDetail,
-- FrequentVocabListActivity): the tables they read through AppSettings.getWordsDb(); ids 500-599.
CREATE TABLE IF NOT EXISTS idiomlist (name TEXT, "desc" TEXT, example TEXT, Favorite TEXT);
INSERT INTO idiomlist (rowid, name, "desc", example, Favorite) VALUES
 (500, 'break the ice', 'to make people feel more relaxed', 'He told a joke to break the ice.', '1'),
 (501, 'piece of cake', 'something very easy to do', 'The test was a piece of cake.', '0'),
 (502, 'hit the sack', 'to go to bed', 'I am tired, time to hit the sack.', '1');

CREATE TABLE IF NOT EXISTS IVerbsFull (BaseForm TEXT, PastSimple TEXT, PastPart TEXT, Person3rd TEXT, Gerund TEXT,
 Definition TEXT, BaseFormAudioURL TEXT, PastSimpleAudioURL TEXT, PastParticipleAudioURL TEXT,
 Person3rdAudioURL TEXT, GerundAudioURL TEXT);
INSERT INTO IVerbsFull (rowid, BaseForm, PastSimple, PastPart, Person3rd, Gerund, Definition, BaseFormAudioURL,
 PastSimpleAudioURL, PastParticipleAudioURL, Person3rdAudioURL, GerundAudioURL) VALUES
 (500, 'go', 'went', 'gone', 'goes', 'going', 'move from one place to another',
  'https://files.example/iverbs/go.mp3', 'https://files.example/iverbs/went.mp3', 'https://files.example/iverbs/gone.mp3',
  'https://files.example/iverbs/goes.mp3', 'https://files.example/iverbs/going.mp3');

CREATE TABLE IF NOT EXISTS FrequentWords (Word TEXT, Phonic TEXT);
INSERT INTO FrequentWords (Word, Phonic) VALUES ('hello', 'həˈləʊ'), ('happy', 'ˈhæpi'), ('apple', 'ˈæpl'), ('run', 'rʌn');
