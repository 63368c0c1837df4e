-- Last-visit store (Topic -> LessonID) that the articles list reads for its "ARTICLE_ID" highlight.
CREATE TABLE ConvoLastVisits (Topic TEXT, LessonID INTEGER);
-- Lesson lists, conversation viewer, American conversations and stories (LessonLookupFooterVC,
-- ConversationBubbleViewerVC, AmericanConversationDetailVC, ViewDetail).
-- Bookmarked lessons: LessonID, Title, Content (file path, or level for American conversations),
-- AudioURL (audio URL, or lesson number for American conversations).
CREATE TABLE Favorites (LessonID INTEGER, Title TEXT, Content TEXT, AudioURL TEXT);
-- Opened lessons, newest last; lesson_type 0 = conversations, 1 = stories; topic is read back as an int.
CREATE TABLE History (lesson_type INTEGER, lesson_id INTEGER, title TEXT, topic TEXT, audiourl TEXT,
    filepath TEXT, level INTEGER);
-- Stored lessons (ids up to 1000), read by ROWID.
CREATE TABLE lessons (Title TEXT, Content TEXT, AudioURL TEXT, Favorite INTEGER, Level INTEGER);
-- Words the user bookmarked in a lesson: Col1 = LessonID, Col2 = word, Col3 = '1'.
CREATE TABLE Table1 (Col1, Col2, Col3, Col4);
