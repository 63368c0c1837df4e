-- Pronunciation quiz (PronunciationQuizVC, through getWordsDb after initFixedDb): words with their
-- phonetic transcription.
CREATE TABLE IF NOT EXISTS FrequentWords (Word TEXT, Phonic TEXT);
INSERT INTO FrequentWords (Word, Phonic) VALUES ('water', 'ˈwɔːtə'), ('people', 'ˈpiːpl'), ('think', 'θɪŋk'), ('friend', 'frend');
