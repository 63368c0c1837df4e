-- Last-visit store (Topic -> LessonID) that the articles list reads for its "ARTICLE_ID" highlight.
CREATE TABLE IF NOT EXISTS ConvoLastVisits (Topic TEXT, LessonID INTEGER);
