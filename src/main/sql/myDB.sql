-- Asset DB myDB.db3 (build: sqlite3 src/main/assets/myDB.db3 < src/main/sql/myDB.sql). user_version stays 0.
-- Seed dates are fixed (2023), so no seeded recipe is 'new'; myrecipes.date stays NULL for MainActivity's start-up migration.
CREATE TABLE myrecipes (rec_id integer, language text, category text, category_lower text, category_order integer default 0,
 rec_name text, rec_name_lower text, complexity text default '', servings integer default 0, prep_time integer default 0,
 cook_time integer default 0, time integer default 0, calories integer default 0, proteins real default 0, fats real default 0,
 carbohydrates real default 0, composition text, composition_lower text, pub_id integer, programm text, kitchen text default '',
 kitchen_lower text default '', date_add_rec text, date text, insert_date text default '', update_date text, link_recipe text default '',
 view_rec integer default 0, favorite integer default 0, view_pub integer default 0, image_beautiful integer default 0);
CREATE TABLE mygroups (type text, value text, language text, group_order integer, rec_id integer, count_recipes integer default 0, date_add_rec integer);
CREATE TABLE mypreparation (rec_id integer, language text, number_prepar integer, preparation text, count_in_prepar integer);
CREATE TABLE myintro (rec_id integer, language text, number_intro integer, intro text);
CREATE TABLE myshopbasket (rec_id integer, comp_id integer, comp_name text, comp_count real, comp_type text, pay integer default 0);
CREATE TABLE mysearch (colum_name text, search_value text);
CREATE TABLE myappinstall (package_name text, package_code text, version_name text, install integer default 0);
CREATE TABLE mytablecalories (tab_id integer, category_en text, category_ru text, product_en text, product_ru text, product_ru_lower text,
 description_en text, description_ru text, water real, proteins real, fats real, carbohydrates real, kCal integer, number integer default 0, pay integer default 0);
INSERT INTO myrecipes (rec_id, language, category, category_lower, rec_name, rec_name_lower, complexity, servings, prep_time, cook_time, time, calories, proteins, fats, carbohydrates, composition, composition_lower, pub_id, programm, kitchen, kitchen_lower, date_add_rec, update_date, image_beautiful) VALUES
(1, 'en', 'Soups', 'soups', 'Borscht', 'borscht', 'medium', 5, 30, 90, 120, 85, 4.5, 3.2, 9.8, '- For the broth:;- Beef| 500 g;- Water| 2.5 l;- Beet (medium)| 2 pcs;- Cabbage| 300 g;- Potatoes| 3 pcs;- Salt| 1/2 tsp;', '- for the broth:;- beef| 500 g;- water| 2.5 l;- beet (medium)| 2 pcs;- cabbage| 300 g;- potatoes| 3 pcs;- salt| 1/2 tsp;', 1, 'com.evralia.recipes', 'Ukrainian', 'ukrainian', '20230115', '20230115', 0),
(2, 'en', 'Desserts', 'desserts', 'Syrniki', 'syrniki', 'easy', 4, 15, 20, 35, 220, 14.0, 9.5, 21.0, '- Cottage cheese| 400 g;- Eggs| 2 pcs;- Flour| 4 tbsp;- Sugar| 2 tbsp;- Sour cream (for serving)| 100 g;', '- cottage cheese| 400 g;- eggs| 2 pcs;- flour| 4 tbsp;- sugar| 2 tbsp;- sour cream (for serving)| 100 g;', 2, 'com.evralia.recipes', 'Russian', 'russian', '20230210', '20230210', 0),
(3, 'en', 'Salads', 'salads', 'Greek salad', 'greek salad', 'easy', 2, 15, 0, 15, 120, 3.8, 9.9, 4.6, '- Tomatoes| 3 pcs;- Cucumber| 1 pcs;- Feta cheese| 150 g;- Olives| 50 g;- Olive oil| 3 tbsp;', '- tomatoes| 3 pcs;- cucumber| 1 pcs;- feta cheese| 150 g;- olives| 50 g;- olive oil| 3 tbsp;', 1, 'com.evralia.recipes', 'Greek', 'greek', '20230305', '20230305', 0),
(4, 'en', 'Soups', 'soups', 'Shchi', 'shchi', 'medium', 6, 20, 60, 80, 60, 2.9, 2.1, 7.4, '- Cabbage| 500 g;- Carrot| 1 pcs;- Onion| 1 pcs;- Potatoes| 2 pcs;- Water| 2 l;', '- cabbage| 500 g;- carrot| 1 pcs;- onion| 1 pcs;- potatoes| 2 pcs;- water| 2 l;', 2, 'com.evralia.recipes', 'Russian', 'russian', '20230420', '20230420', 1),
(1, 'ru', 'Супы', 'супы', 'Борщ', 'борщ', 'средне', 5, 30, 90, 120, 85, 4.5, 3.2, 9.8, '- Для бульона:;- Говядина| 500 г;- Вода| 2.5 л;- Свекла (средняя)| 2 шт;- Капуста| 300 г;- Картофель| 3 шт;- Соль| 1/2 ч.л.;', '- для бульона:;- говядина| 500 г;- вода| 2.5 л;- свекла (средняя)| 2 шт;- капуста| 300 г;- картофель| 3 шт;- соль| 1/2 ч.л.;', 1, 'com.evralia.recipes', 'Украинская кухня', 'украинская кухня', '20230115', '20230115', 0),
(2, 'ru', 'Десерты', 'десерты', 'Сырники', 'сырники', 'легко', 4, 15, 20, 35, 220, 14.0, 9.5, 21.0, '- Творог| 400 г;- Яйца| 2 шт;- Мука| 4 ст.л.;- Сахар| 2 ст.л.;- Сметана (для подачи)| 100 г;', '- творог| 400 г;- яйца| 2 шт;- мука| 4 ст.л.;- сахар| 2 ст.л.;- сметана (для подачи)| 100 г;', 2, 'com.evralia.recipes', 'Русская кухня', 'русская кухня', '20230210', '20230210', 0),
(3, 'ru', 'Салаты', 'салаты', 'Греческий салат', 'греческий салат', 'легко', 2, 15, 0, 15, 120, 3.8, 9.9, 4.6, '- Помидоры| 3 шт;- Огурец| 1 шт;- Сыр фета| 150 г;- Маслины| 50 г;- Оливковое масло| 3 ст.л.;', '- помидоры| 3 шт;- огурец| 1 шт;- сыр фета| 150 г;- маслины| 50 г;- оливковое масло| 3 ст.л.;', 1, 'com.evralia.recipes', 'Греческая кухня', 'греческая кухня', '20230305', '20230305', 0),
(4, 'ru', 'Супы', 'супы', 'Щи', 'щи', 'средне', 6, 20, 60, 80, 60, 2.9, 2.1, 7.4, '- Капуста| 500 г;- Морковь| 1 шт;- Лук| 1 шт;- Картофель| 2 шт;- Вода| 2 л;', '- капуста| 500 г;- морковь| 1 шт;- лук| 1 шт;- картофель| 2 шт;- вода| 2 л;', 2, 'com.evralia.recipes', 'Русская кухня', 'русская кухня', '20230420', '20230420', 1);
INSERT INTO mygroups (type, value, language, group_order, rec_id, count_recipes, date_add_rec) VALUES
('Category', 'Soups', 'en', 1, 1, 2, 20230115),
('Category', 'Salads', 'en', 2, 3, 1, 20230305),
('Category', 'Desserts', 'en', 3, 2, 1, 20230210),
('Cuisine', 'Ukrainian', 'en', 1, 1, 1, 20230115),
('Cuisine', 'Russian', 'en', 2, 2, 2, 20230210),
('Cuisine', 'Greek', 'en', 3, 3, 1, 20230305),
('Category', 'Супы', 'ru', 1, 1, 2, 20230115),
('Category', 'Салаты', 'ru', 2, 3, 1, 20230305),
('Category', 'Десерты', 'ru', 3, 2, 1, 20230210),
('Cuisine', 'Украинская кухня', 'ru', 1, 1, 1, 20230115),
('Cuisine', 'Русская кухня', 'ru', 2, 2, 2, 20230210),
('Cuisine', 'Греческая кухня', 'ru', 3, 3, 1, 20230305);
INSERT INTO myintro (rec_id, language, number_intro, intro) VALUES
(1, 'en', 1, 'A rich beet soup, the pride of Ukrainian cooking.'),
(2, 'en', 1, 'Sweet cottage cheese pancakes for breakfast or dessert.'),
(3, 'en', 1, 'A fresh summer salad with feta and olives.'),
(4, 'en', 1, 'A classic Russian cabbage soup.'),
(1, 'ru', 1, 'Наваристый свекольный суп, гордость украинской кухни.'),
(2, 'ru', 1, 'Сладкие творожные сырники на завтрак или десерт.'),
(3, 'ru', 1, 'Свежий летний салат с фетой и маслинами.'),
(4, 'ru', 1, 'Классические русские щи из свежей капусты.');
INSERT INTO mypreparation (rec_id, language, number_prepar, preparation, count_in_prepar) VALUES
(1, 'en', 1, 'Boil the beef in the water for 1 hour, skimming the foam.', 1),
(1, 'en', 2, 'Add the diced potatoes and the shredded cabbage.', 1),
(1, 'en', 2, 'Cook for 15 minutes more.', 2),
(1, 'en', 3, 'Add the grated beet and the salt, bring to the boil and let it rest.', 1),
(2, 'en', 1, 'Mix the cottage cheese with the eggs and the sugar.', 1),
(2, 'en', 2, 'Add the flour and shape small patties.', 1),
(2, 'en', 3, 'Fry on both sides until golden, serve with sour cream.', 1),
(3, 'en', 1, 'Cut the tomatoes and the cucumber into chunks.', 1),
(3, 'en', 2, 'Add the olives and the cubed feta.', 1),
(3, 'en', 3, 'Dress with the olive oil and serve at once.', 1),
(4, 'en', 1, 'Bring the water to the boil and add the diced potatoes.', 1),
(4, 'en', 2, 'Add the shredded cabbage, the carrot and the onion.', 1),
(4, 'en', 3, 'Simmer for 40 minutes and serve hot.', 1),
(1, 'ru', 1, 'Сварите говядину в воде за 1 час, снимая пену.', 1),
(1, 'ru', 2, 'Добавьте нарезанный картофель и нашинкованную капусту.', 1),
(1, 'ru', 2, 'Варите еще 15 минут.', 2),
(1, 'ru', 3, 'Добавьте тертую свеклу и соль, доведите до кипения и дайте настояться.', 1),
(2, 'ru', 1, 'Смешайте творог с яйцами и сахаром.', 1),
(2, 'ru', 2, 'Добавьте муку и сформируйте небольшие лепешки.', 1),
(2, 'ru', 3, 'Обжарьте с двух сторон до золотистого цвета, подавайте со сметаной.', 1),
(3, 'ru', 1, 'Нарежьте помидоры и огурец крупными кусками.', 1),
(3, 'ru', 2, 'Добавьте маслины и нарезанную кубиками фету.', 1),
(3, 'ru', 3, 'Заправьте оливковым маслом и сразу подавайте.', 1),
(4, 'ru', 1, 'Доведите воду до кипения и добавьте нарезанный картофель.', 1),
(4, 'ru', 2, 'Добавьте нашинкованную капусту, морковь и лук.', 1),
(4, 'ru', 3, 'Варите 40 минут и подавайте горячими.', 1);
INSERT INTO mytablecalories (tab_id, category_en, category_ru, product_en, product_ru, product_ru_lower, description_en, description_ru, water, proteins, fats, carbohydrates, kCal) VALUES
(1, 'Vegetables', 'Овощи', 'Cabbage', 'Капуста', 'капуста', 'Cabbage: values per 100 g.', 'Капуста: значения на 100 г.', 90.4, 1.8, 0.1, 4.7, 28),
(2, 'Vegetables', 'Овощи', 'Carrot', 'Морковь', 'морковь', 'Carrot: values per 100 g.', 'Морковь: значения на 100 г.', 88.3, 1.3, 0.1, 6.9, 35),
(3, 'Vegetables', 'Овощи', 'Potatoes', 'Картофель', 'картофель', 'Potatoes: values per 100 g.', 'Картофель: значения на 100 г.', 78.6, 2.0, 0.4, 16.1, 77),
(4, 'Vegetables', 'Овощи', 'Tomatoes', 'Помидоры', 'помидоры', 'Tomatoes: values per 100 g.', 'Помидоры: значения на 100 г.', 93.6, 1.1, 0.2, 3.7, 20),
(5, 'Fruits', 'Фрукты', 'Apple', 'Яблоко', 'яблоко', 'Apple: values per 100 g.', 'Яблоко: значения на 100 г.', 86.3, 0.4, 0.4, 9.8, 47),
(6, 'Fruits', 'Фрукты', 'Banana', 'Банан', 'банан', 'Banana: values per 100 g.', 'Банан: значения на 100 г.', 74.0, 1.5, 0.2, 21.8, 96),
(7, 'Fruits', 'Фрукты', 'Orange', 'Апельсин', 'апельсин', 'Orange: values per 100 g.', 'Апельсин: значения на 100 г.', 86.8, 0.9, 0.2, 8.1, 43),
(8, 'Dairy', 'Молочные продукты', 'Milk', 'Молоко', 'молоко', 'Milk: values per 100 g.', 'Молоко: значения на 100 г.', 88.5, 2.8, 3.2, 4.7, 60),
(9, 'Dairy', 'Молочные продукты', 'Cottage cheese', 'Творог', 'творог', 'Cottage cheese: values per 100 g.', 'Творог: значения на 100 г.', 71.0, 16.7, 9.0, 2.0, 159),
(10, 'Dairy', 'Молочные продукты', 'Sour cream', 'Сметана', 'сметана', 'Sour cream: values per 100 g.', 'Сметана: значения на 100 г.', 72.7, 2.8, 20.0, 3.2, 206);
INSERT INTO myappinstall (package_name, package_code, version_name) VALUES
('com.evralia.cakes', 'cakes', '1.0'),
('com.evralia.salads', 'salads', '1.0');
