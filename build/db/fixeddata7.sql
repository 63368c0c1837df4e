-- Bookmarks (FavoriteVC, through getWordsDb after initFixedDb): bookmarked idioms are listed with the
-- lessons and open DetailActivity.
CREATE TABLE idiomlist (name TEXT, "desc" TEXT, example TEXT, Favorite TEXT);
INSERT INTO idiomlist (rowid, name, "desc", example, Favorite) VALUES
 (150, 'under the weather', 'feeling a little ill', 'I stayed at home because I was under the weather.', '1');
-- Games, quizzes, verbs and sentences (GameSelectVC, FrequentWordsTestVC, RearrangeVC, WordChainVC, VerbQuizVC,
-- IVVC, SentenceQuizVC, SentenceTopicsVC, WordPlayVC): the tables they read through AppSettings.getWordsDb() /
-- getLessonsDb() after initFixedDb.
CREATE TABLE FrequentWords (Word TEXT, Phonic TEXT);
INSERT INTO FrequentWords (Word, Phonic) VALUES ('sales', 'seɪlz'), ('songs', 'sɒŋz'), ('stars', 'stɑːz'),
 ('night', 'naɪt'), ('table', 'ˈteɪbl'), ('garden', 'ˈɡɑːdn');
-- The dictionary that word games check answers against (every frequent word is in it).
CREATE TABLE words (word TEXT);
INSERT INTO words (word) VALUES ('sales'), ('songs'), ('stars'), ('night'), ('table'), ('garden'), ('seas'), ('sun'),
 ('thing'), ('danger'), ('ranged'), ('hello'), ('happy'), ('apple'), ('run'), ('water'),
 ('people'), ('think'), ('friend');
CREATE TABLE mywords (myword TEXT, userid INTEGER);
CREATE TABLE IVerbsFull (BaseForm TEXT, PastSimple TEXT, PastPart TEXT, Person3rd TEXT, Gerund TEXT,
 Definition TEXT, BaseFormAudioURL TEXT, PastSimpleAudioURL TEXT, PastParticipleAudioURL TEXT,
 Person3rdAudioURL TEXT, GerundAudioURL TEXT);
INSERT INTO IVerbsFull (rowid, BaseForm, PastSimple, PastPart, Person3rd, Gerund, Definition, BaseFormAudioURL,
 PastSimpleAudioURL, PastParticipleAudioURL, Person3rdAudioURL, GerundAudioURL) VALUES
 (300, 'see', 'saw', 'seen', 'sees', 'seeing', 'notice with the <b>eyes</b>',
  'https://files.example/iverbs/see.mp3', 'https://files.example/iverbs/saw.mp3', 'https://files.example/iverbs/seen.mp3',
  'https://files.example/iverbs/sees.mp3', 'https://files.example/iverbs/seeing.mp3'),
 (301, 'take', 'took', 'taken', 'takes', 'taking', 'get something into your <b>hands</b>',
  'https://files.example/iverbs/take.mp3', 'https://files.example/iverbs/took.mp3', 'https://files.example/iverbs/taken.mp3',
  'https://files.example/iverbs/takes.mp3', 'https://files.example/iverbs/taking.mp3'),
 (302, 'write', 'wrote', 'written', 'writes', 'writing', 'put <b>words</b> on paper',
  'https://files.example/iverbs/write.mp3', 'https://files.example/iverbs/wrote.mp3', 'https://files.example/iverbs/written.mp3',
  'https://files.example/iverbs/writes.mp3', 'https://files.example/iverbs/writing.mp3'),
 (303, 'eat', 'ate', 'eaten', 'eats', 'eating', 'put <b>food</b> in your mouth',
  'https://files.example/iverbs/eat.mp3', 'https://files.example/iverbs/ate.mp3', 'https://files.example/iverbs/eaten.mp3',
  'https://files.example/iverbs/eats.mp3', 'https://files.example/iverbs/eating.mp3');
-- Sentences by topic; an AudioURL of '_' means the sentence has no audio. Level 1 = at most 6 spaces, Level 2 = more.
CREATE TABLE CommonSentences (Content TEXT, AudioURL TEXT, Topic TEXT);
INSERT INTO CommonSentences (rowid, Content, AudioURL, Topic) VALUES
 (300, 'Good morning.', 'http://files.example/myconversations/sentences/s300.mp3', 'Greetings'),
 (301, 'Nice to meet you.', 'http://files.example/myconversations/sentences/s301.mp3', 'Greetings'),
 (302, 'See you later.', 'http://files.example/myconversations/sentences/s302.mp3', 'Greetings'),
 (303, 'I would like a cup of tea.', 'http://files.example/myconversations/sentences/s303.mp3', 'At the restaurant'),
 (304, 'Could we have the bill, please?', 'http://files.example/myconversations/sentences/s304.mp3', 'At the restaurant'),
 (305, 'We would like to book a table for two people tonight.', 'http://files.example/myconversations/sentences/s305.mp3', 'At the restaurant'),
 (306, 'Where is the station?', '_', 'Travel'),
 (307, 'The train to London leaves at nine every morning.', '_', 'Travel'),
 (308, 'Could you tell me the way to the nearest bank?', '_', 'Travel'),
 (309, 'I have been waiting for the bus for twenty minutes.', '_', 'Travel');
CREATE TABLE TopicSentences (TopicName TEXT);
INSERT INTO TopicSentences (rowid, TopicName) VALUES (300, 'Greetings'), (301, 'At the restaurant'), (302, 'Travel');
INSERT INTO FrequentWords (Word, Phonic) VALUES ('water', 'ˈwɔːtə'), ('people', 'ˈpiːpl'), ('think', 'θɪŋk'), ('friend', 'frend');
INSERT INTO idiomlist (rowid, name, "desc", example, Favorite) VALUES
 (500, 'break the ice', 'to make people feel more relaxed', 'He told a joke to break the ice.', '1'),
 (501, 'piece of cake', 'something very easy to do', 'The test was a piece of cake.', '0'),
 (502, 'hit the sack', 'to go to bed', 'I am tired, time to hit the sack.', '1');
INSERT INTO IVerbsFull (rowid, BaseForm, PastSimple, PastPart, Person3rd, Gerund, Definition, BaseFormAudioURL,
 PastSimpleAudioURL, PastParticipleAudioURL, Person3rdAudioURL, GerundAudioURL) VALUES
 (500, 'go', 'went', 'gone', 'goes', 'going', 'move from one place to another',
  'https://files.example/iverbs/go.mp3', 'https://files.example/iverbs/went.mp3', 'https://files.example/iverbs/gone.mp3',
  'https://files.example/iverbs/goes.mp3', 'https://files.example/iverbs/going.mp3');
INSERT INTO FrequentWords (Word, Phonic) VALUES ('hello', 'həˈləʊ'), ('happy', 'ˈhæpi'), ('apple', 'ˈæpl'), ('run', 'rʌn');
