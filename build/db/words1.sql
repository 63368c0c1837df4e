-- Hangman and word search (HangmanVC, WordsearchVC): the word-set tables read through AppSettings.getDynamicDb()
-- after initWordsDb; wordset 0..4 = mostcommon, ielts_academic, toeic, toefl, kidwords. Only mp3 = '1' words are used.
CREATE TABLE mostcommon_result (Word TEXT, mp3 TEXT);
INSERT INTO mostcommon_result (Word, mp3) VALUES ('friend', '1'), ('music', '1'), ('garden', '1'), ('window', '1'), ('quiet', '0');
CREATE TABLE ielts_academic_result (Word TEXT, mp3 TEXT);
INSERT INTO ielts_academic_result (Word, mp3) VALUES ('theory', '1'), ('research', '1'), ('method', '1'), ('factor', '1');
CREATE TABLE toeic_result (Word TEXT, mp3 TEXT);
INSERT INTO toeic_result (Word, mp3) VALUES ('meeting', '1'), ('client', '1'), ('office', '1'), ('salary', '1');
CREATE TABLE toefl_result (Word TEXT, mp3 TEXT);
INSERT INTO toefl_result (Word, mp3) VALUES ('culture', '1'), ('energy', '1'), ('planet', '1'), ('forest', '1');
CREATE TABLE kidwords_result (Word TEXT, mp3 TEXT);
INSERT INTO kidwords_result (Word, mp3) VALUES ('sun', '1'), ('bird', '1'), ('tree', '1'), ('milk', '1');
INSERT INTO mostcommon_result (Word, mp3) VALUES ('apple', '1'), ('water', '1'), ('house', '1'), ('river', '1'),
 ('green', '1'), ('happy', '1'), ('bread', '1'), ('chair', '1');
INSERT INTO ielts_academic_result (Word, mp3) VALUES ('analyse', '1'), ('benefit', '1'), ('concept', '1'), ('evidence', '1');
INSERT INTO toeic_result (Word, mp3) VALUES ('invoice', '1'), ('budget', '1'), ('contract', '1'), ('deadline', '1');
INSERT INTO toefl_result (Word, mp3) VALUES ('erosion', '1'), ('habitat', '1'), ('climate', '1'), ('species', '1');
INSERT INTO kidwords_result (Word, mp3) VALUES ('cat', '1'), ('dog', '1'), ('ball', '1'), ('fish', '1');
