-- Word sets of the listening test (VocabListeningTestVC, through getDynamicDb after initWordsDb):
-- wordset 0 common, 1 IELTS, 2 TOEIC, 3 TOEFL, 4 kid; mp3 = '1' marks a word with a clip.
CREATE TABLE IF NOT EXISTS mostcommon_result (Word TEXT, mp3 TEXT);
INSERT INTO mostcommon_result (Word, mp3) VALUES ('apple', '1'), ('water', '1'), ('house', '1'), ('river', '1'),
 ('green', '1'), ('happy', '1'), ('bread', '1'), ('chair', '1');
CREATE TABLE IF NOT EXISTS ielts_academic_result (Word TEXT, mp3 TEXT);
INSERT INTO ielts_academic_result (Word, mp3) VALUES ('analyse', '1'), ('benefit', '1'), ('concept', '1'), ('evidence', '1');
CREATE TABLE IF NOT EXISTS toeic_result (Word TEXT, mp3 TEXT);
INSERT INTO toeic_result (Word, mp3) VALUES ('invoice', '1'), ('budget', '1'), ('contract', '1'), ('deadline', '1');
CREATE TABLE IF NOT EXISTS toefl_result (Word TEXT, mp3 TEXT);
INSERT INTO toefl_result (Word, mp3) VALUES ('erosion', '1'), ('habitat', '1'), ('climate', '1'), ('species', '1');
CREATE TABLE IF NOT EXISTS kidwords_result (Word TEXT, mp3 TEXT);
INSERT INTO kidwords_result (Word, mp3) VALUES ('cat', '1'), ('dog', '1'), ('ball', '1'), ('fish', '1');
