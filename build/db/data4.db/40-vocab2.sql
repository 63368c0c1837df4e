-- My Word List (MyWordListVC): words solved in the games are rows with Col1 = 0
-- (Col2 word, Col3 word set, Col4 source); the list starts empty.
CREATE TABLE IF NOT EXISTS Table1 (Col1, Col2, Col3, Col4);
