-- Bookmarks (FavoriteVC, through getWordsDb after initFixedDb): bookmarked idioms are listed with the
-- lessons and open DetailActivity; ids 150-199.
CREATE TABLE IF NOT EXISTS idiomlist (name TEXT, "desc" TEXT, example TEXT, Favorite TEXT);
INSERT INTO idiomlist (rowid, name, "desc", example, Favorite) VALUES
 (150, 'under the weather', 'feeling a little ill', 'I stayed at home because I was under the weather.', '1');
