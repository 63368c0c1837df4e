-- Hangman and word search (HangmanVC, WordsearchVC): the word-set tables read through AppSettings.getDynamicDb()
-- after initWordsDb; wordset 0..4 = mostcommon, ielts_academic, toeic, toefl, kidwords. Only mp3 = '1' words are used.
CREATE TABLE IF NOT EXISTS mostcommon_result (Word TEXT, mp3 TEXT);
INSERT INTO mostcommon_result (Word, mp3) VALUES ('friend', '1'), ('music', '1'), ('garden', '1'), ('window', '1'), ('quiet', '0');
CREATE TABLE IF NOT EXISTS ielts_academic_result (Word TEXT, mp3 TEXT);
INSERT INTO ielts_academic_result (Word, mp3) VALUES ('theory', '1'), ('research', '1'), ('method', '1'), ('factor', '1');
CREATE TABLE IF NOT EXISTS toeic_result (Word TEXT, mp3 TEXT);
INSERT INTO toeic_result (Word, mp3) VALUES ('meeting', '1'), ('client', '1'), ('office', '1'), ('salary', '1');
CREATE TABLE IF NOT EXISTS toefl_result (Word TEXT, mp3 TEXT);
INSERT INTO toefl_result (Word, mp3) VALUES ('culture', '1'), ('energy', '1'), ('planet', '1'), ('forest', '1');
CREATE TABLE IF NOT EXISTS kidwords_result (Word TEXT, mp3 TEXT);
INSERT INTO kidwords_result (Word, mp3) VALUES ('sun', '1'), ('bird', '1'), ('tree', '1'), ('milk', '1');
