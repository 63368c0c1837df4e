-- Essays, IELTS Task 1, listening tests, daily expressions and bookmarks (EssayDetailVC, IELTSTaskOneVC,
-- LessonsForTestingVC, ViewDetailForTest, EssayDetailForTestVC, FavoriteVC): bookmarks are written by the
-- screens (Favorites); the bookmark list also reads lessons rows with Favorite = 1. Both start empty.
CREATE TABLE IF NOT EXISTS Favorites (LessonID INTEGER, Title TEXT, Content TEXT, AudioURL TEXT);
CREATE TABLE IF NOT EXISTS lessons (Title TEXT, Content TEXT, AudioURL TEXT, Favorite INTEGER, Level INTEGER);
CREATE TABLE IF NOT EXISTS ConvoLastVisits (Topic TEXT, LessonID INTEGER);
